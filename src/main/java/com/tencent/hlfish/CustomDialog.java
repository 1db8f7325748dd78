/*
 * Shows a dialog whose layout, title, message and two buttons are looked up by resource name at
 * runtime, then reports which button was tapped. Callers store the texts with the setters and a
 * listener with setConfirmListener before showing the dialog. onCreate then inflates the layout,
 * copies the stored texts into the views and wires both buttons to onClick. onClick dismisses the
 * dialog and calls the listener.
 */
package com.tencent.hlfish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 客户自定义对话样式类
 * [1] 通过 new CustomDialog(activity) 实例化对象
 * [2] 可以用方法 setTitle() / setBtnOK() / setBtnCancel() / setMessage()
 *     设置4个控件Text
 * [3] 通过 setConfirmListener() 设置点击回调函数，回调由客户自己定义
 */
public class CustomDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Used for resource-name lookups; getIdentifier resolves names in this context's package and
     * returns 0 when a name is missing.
     */
    Context mContext;

    public CustomDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not dismiss it.
        this.setCanceledOnTouchOutside(false);
        setContentView(mContext.getResources().getIdentifier("custom_dialog_layout","layout",mContext.getPackageName()));
        initView();
        initEvent();
    }

    private void initView()
    {
        TxtTitle = (TextView) findViewById(mContext.getResources().getIdentifier("custom_dialog_txt_title","id",mContext.getPackageName()));
        TxtContent = (TextView) findViewById(mContext.getResources().getIdentifier("custom_dialog_txt_context","id",mContext.getPackageName()));
        BtnOK = (Button) findViewById(mContext.getResources().getIdentifier("custom_dialog_btn_yes","id",mContext.getPackageName()));
        BtnCancel = (Button) findViewById(mContext.getResources().getIdentifier("custom_dialog_btn_no","id",mContext.getPackageName()));

        // The texts are read only here, during onCreate, so setter calls made after the dialog is
        // first shown do not reach the views.
        TxtContent.setText(strMessage);
        TxtTitle.setText(strTitle);
        BtnOK.setText(strBtnOK);
        BtnCancel.setText(strBtnCancel);
    }

    private void initEvent()
    {
        BtnOK.setOnClickListener(this);
        BtnCancel.setOnClickListener(this);
    }

    /**
     * Overloads rather than overrides the dialog's CharSequence setTitle, and only stores the text
     * for the custom title view.
     */
    public void setTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public void setBtnOK(String strBtnOK)
    {
        this.strBtnOK = strBtnOK;
    }

    public void setBtnCancel(String strBtnCancel)
    {
        this.strBtnCancel = strBtnCancel;
    }

    public void setMessage(String strMessage)
    {
        this.strMessage = strMessage;
    }

    private TextView TxtTitle;
    private TextView TxtContent;
    private Button BtnOK;
    private Button BtnCancel;
    private String strTitle;
    private String strMessage;
    private String strBtnOK;
    private String strBtnCancel;

    @Override
    public void onClick(View v) {
        // Buttons are matched by comparing the clicked view's id with ids looked up by name again
        // on each click.
        if(mContext.getResources().getIdentifier("custom_dialog_btn_yes","id",mContext.getPackageName()) == v.getId())
        {
            this.dismiss();
            // The dialog is dismissed before the listener is notified. The listener gets which=1
            // for OK and 0 for Cancel, and it must be set first because it is called without a
            // null check.
            confirmListener.onClick(this,1);
        }
        else if(mContext.getResources().getIdentifier("custom_dialog_btn_no","id",mContext.getPackageName()) == v.getId())
        {
            this.dismiss();
            confirmListener.onClick(this,0);
        }
    }

    public DialogInterface.OnClickListener confirmListener;
    public void setConfirmListener(DialogInterface.OnClickListener listener)
    {
        this.confirmListener = listener;
    }
}
