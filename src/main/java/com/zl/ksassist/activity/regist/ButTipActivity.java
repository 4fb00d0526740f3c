/*
 * Shows a purchase-tip screen whose layout and text depend on which MainApplication version flag
 * is set. Most branches only choose a layout; the LLS branch and the default branch both use the
 * generic layout and fill its tv_tip view with text. The LLS branch uses a fixed price list, and
 * the default branch uses text from MainApplication.getBuyTip(). After any branch, the same title
 * bar is set.
 */
package com.zl.ksassist.activity.regist;

import android.os.Bundle;
import android.widget.TextView;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.R;
import com.zl.ksassist.activity.base.SecondaryBaseActivity;

public class ButTipActivity extends SecondaryBaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are tested in a fixed order, so if more than one returns true, the first match
        // wins: PEIXUNGUO, then ZHENBAO, then LLS.
        if(MainApplication.PEIXUNGUO_VERSION()){
            setContentView(R.layout.activity_buy_tip_peixunguo);
        }else if(MainApplication.ZHENBAO_VERSION()){
            setContentView(R.layout.activity_buy_tip);
        }else if (MainApplication.LLS_VERSION()){
            setContentView(R.layout.activity_buy_tip_other);
            // The LLS branch reuses the generic layout but replaces its tip text with a hard-coded
            // multi-line price list.
            TextView tv = (TextView)findViewById(R.id.tv_tip);

            tv.setText("产品定价：\n\n" +
                    "执业护士系列：\n"+
                    "题库：200元    押题：198元\n"+
                    "圈题：200元    视频：498元\n"+
                    "\n"+ "护师系列（护师、中医护师）：\n"+
                    "题库：268元   押题：198元\n"+
                    "圈题：200元   视频：598元\n"+
                    "\n"+"主管护师系列\n（含主管护师、内科护理主管护师、外科护理主管护师、妇科护理主管护师、儿科护理主管护师、社区护理主管护师、中医护理主管护师）\n"+
                    "题库：268元   押题：198元\n"+
                    "圈题：200元   视频：598元\n"+
                    "\n"+"其他产品\n"+
                    "\n"+ "执业医师类：\n"+
                    "题库：200元   押题：198元\n"+
                    "圈题：200元   视频：498元\n"+
                    "\n"+"执业药师类：\n"+
                    "题库：200元   押题：198元\n"+
                    "圈题：200元   视频：698元\n"+
                    "\n"+"乡村全执业助理医师：\n"+
                    "题库：200元  押题：198元\n"+
                    "圈题：200元  视频（含实践技能）：798元\n"+
                    "\n"+"中医师承和确有专长：\n"+
                    "题库：200元  视频：998元\n"+
                    "\n"+"初级职称（士/师）：\n"+
                    "题库：268元  押题：198元\n"+
                    "圈题：200元  \n"+
                    "\n"+"中级职称（主治/主管）（除护理类）\n"+
                    "题库：268元  押题：198元\n"+
                    "圈题：200元  视频：398元\n"+
                    "\n"+"高级职称（副主任/主任）\n"+
                    "题库：398元  押题：398元\n"+
                    "圈题：300元  真题精讲+考点透析视频：1300元\n"+
                    "\n"+"卫生事业岗位招聘：\n"+
                    "题库：298元\n"+
                    "\n"+"住院医师规培结业：\n"+
                    "题库：268元\n"+
                    "\n"+"住院医师规培招录：\n"+
                    "题库：200元\n"+
                    "\n"+"医师定期考核：\n"+
                    "题库：200元\n"+
                    "\n"+"卫生三基：\n"+
                    "题库：200元\n"+
                    "\n"+"医用设备使用人员业务能力考评：\n"+
                    "题库：200元   题库+押题：398元\n"+
                    "\n"
            );
        }else {
            // The fallback for any other version takes its tip text from MainApplication instead
            // of a literal.
            setContentView(R.layout.activity_buy_tip_other);
            TextView tv = (TextView) findViewById(R.id.tv_tip);
            tv.setText(MainApplication.getBuyTip());
        }

        // This runs after the branch has chosen the layout, so it applies to whichever layout was
        // set.
        initTitleBar("购买产品");
    }

}
