/*
 * Shows a single-button dialog with a message. setMessage and setPositiveButton must be called
 * before the dialog is first shown, because onCreate copies their values into the views only once.
 * The window is full width with a transparent background and no dimming behind it. Pressing the
 * button dismisses the dialog and then calls the caller's listener, if one was set.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * シンプルなダイアログに志向
 */
public class CompanionUtilAlertDialog extends Dialog{

    /** ログ出力用タグ */
    private static final String TAG = CompanionUtilAlertDialog.class.getSimpleName();

    /** アラートメッセージ */
    private String mAlertText;

    /** ボタンに表示する文字 */
    private String mButtonText;

    /** アラートメッセージ表示部 */
    private TextView mAlertTextView;

    /** ボタン押下時の処理 */
    private View.OnClickListener mListener;

    /**
     * @param context コンテキスト
     */
    public CompanionUtilAlertDialog(Context context) {
        // Theme_Dialog is only the base theme. onCreate then overrides the window background, the
        // dimming and the width.
        super(context, android.R.style.Theme_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        CompanionUtilLogUtil.d(TAG, "@@@ onCreate @@@");

        setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog);

        // Background色を透明に指定
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 背景を暗くしない
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // ダイアログを画面サイズに合わせる
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // メッセージ表示
        mAlertTextView = (TextView)findViewById(R.id.com_ralverio_companionutil_id_alert_text);
        // A null message leaves the text view empty, because TextView shows null as empty text.
        mAlertTextView.setText(mAlertText);

        // ボタンのハンドラを設定
        Button btn = (Button)findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button);
        btn.setText(mButtonText);

        // dismiss runs before the caller's listener, so the listener sees the dialog already
        // closing. A null listener makes the button simply close the dialog.
        btn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 自ダイアログの非表示
                    dismiss();
                    // 外部で指定したイベント処理を呼び出す
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            }
        );
    }

    /**
     * メッセージの設定
     * 
     * @param alertText アラート表示に使用するメッセージ
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertDialog setMessage(String alertText) {
        // Has no visible effect once onCreate has run, because the text is applied only there.
        mAlertText = alertText;
        return this;
    }

    /**
     * ボタンに表示する文字および処理の設定
     * @param text  ボタンに表示する文字列
     * @param listener ボタンが押下された際のイベントリスナー
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        // A null text leaves the button label empty, and a null listener leaves the button only
        // dismissing.
        mButtonText = text;
        mListener = listener;
        return this;
    }
}
