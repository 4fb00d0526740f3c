/*
 * Composite consent row: it inflates a layout holding a check box and two text links, and callers
 * ask checked() whether the box is ticked before going on. Each link opens the in-app web page
 * activity on its own fixed address. All three constructors route through init, so the listener
 * and the check box reference exist whether the view is built in code or from XML.
 */
package com.zl.ksassist.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.expskill.WebViewAvtivity;

public class PrivacyView extends LinearLayout {

    private CheckBox checkBox;

    public PrivacyView(Context context)
    {
        super(context);
        init(context);
    }

    public PrivacyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PrivacyView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as root attaches the layout's children here, which is why the
        // findViewById lookups that follow can reach them.
        inflate(context, R.layout.layout_privacy, this);
        checkBox = (CheckBox)findViewById(R.id.check);
        findViewById(R.id.useRule).setOnClickListener(onClickListener);
        findViewById(R.id.privacyRule).setOnClickListener(onClickListener);
    }

    /**
     * One listener serves both links and picks the address by the clicked view's id; a click from
     * any other id falls through both checks and does nothing.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.useRule)
            {
                jumpWeb("https://www.exam-assist.example/customMade/userAgreement.html");
            }
            if(v.getId() == R.id.privacyRule)
            {
                jumpWeb("https://www.exam-assist.example/customMade/userPrivacy.html");
            }
        }
    };

    private void jumpWeb(String url)
    {
        Intent intent = new Intent(getContext(), WebViewAvtivity.class);
        intent.putExtra("EXTRA_URL", url);
        intent.putExtra("EXTRA_TITLE", "");
        // NEW_TASK lets the start succeed when getContext() is not an Activity; the title extra is
        // passed as an empty string.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public boolean checked()
    {
        return checkBox.isChecked();
    }
}
