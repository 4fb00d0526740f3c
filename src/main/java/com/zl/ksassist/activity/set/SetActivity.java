/*
 * Settings screen with a night-mode toggle and entry points to the text size and background
 * screens. onCreate wires all three buttons to this activity's onClick, which dispatches by view
 * id. The night toggle rewrites the "night" flag in the "config" preferences and redraws its check
 * mark.
 */
package com.zl.ksassist.activity.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class SetActivity extends SecondaryBaseActivity {
    private Button btnNight, btnSetBackground;
    private Button btnTextSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initTitleBar(getString(R.string.set));

        btnNight = (Button) findViewById(R.id.btn_mode_night);
        btnNight.setOnClickListener(this);

        // Draws the check mark once at startup, so the button shows the current mode before any
        // click.
        setMode();

        btnTextSize = (Button) findViewById(R.id.btn_text_size);
        btnTextSize.setOnClickListener(this);
        btnSetBackground = (Button) findViewById(R.id.btn_set_background);
        btnSetBackground.setOnClickListener(this);

    }

    /**
     * Shows check_on or check_off as the button's right-hand drawable, following isNightOn().
     */
    private void setMode(){
        if (isNightOn()) {
            btnNight.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.check_on,0);
        } else {
            btnNight.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.check_off,0);
        }
    }

    /**
     * Writes the opposite of isNightOn() back to "night". commit() finishes the write before
     * setMode() redraws the check mark.
     */
    private void onNightClick() {
        if (isNightOn()) {
            getSharedPreferences("config", MODE_PRIVATE).edit().putBoolean("night", false).commit();
        } else {
            getSharedPreferences("config", MODE_PRIVATE).edit().putBoolean("night", true).commit();
        }
        setMode();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mode_night:
                onNightClick();
                break;
            case R.id.btn_text_size:
                startActivity(new Intent(getBaseContext(), TextSizeActivity.class));
                break;
            case R.id.btn_set_background:
                startActivity(new Intent(this,SetBackgroundActivity.class));

                break;
        }
        // Runs for every click, including the three handled above.
        super.onClick(v);
    }
}
