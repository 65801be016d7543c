/*
 * Builds a confirmation dialog that shows a message, one or two game names, and positive and
 * negative buttons. The setters only store values; onCreate reads them once to choose the layout
 * and fill the views, so they must be called before the dialog is first shown. The two-name layout
 * is used only when both names are non-null. Each button dismisses the dialog first and then calls
 * its listener, if set.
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
 * ゲーム名を表示する確認ダイアログ
 */
public class CompanionUtilAlertGameConfirmDialog extends Dialog{

    /** ゲーム名 */
    private String mGameName1;
    /** 2つ目のゲーム名 */
    private String mGameName2;

    /** 表示メッセージ */
    private String mMessage;

    /** Positiveボタンがクリックされた場合のリスナー */
    private View.OnClickListener mPositiveListener;

    /** Negativeボタンがクリックされた場合のリスナー */
    private View.OnClickListener mNegativeListener;

    /**
     * @param context コンテキスト
     */
    public CompanionUtilAlertGameConfirmDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Background色を透明に指定
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The two-name layout needs both names. setGameName(null, "B") therefore gets the
        // single-name layout, and no name is shown.
        if (mGameName1 != null && mGameName2 != null) {
            setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog_game2_confirm);
        } else {
            setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog_game_confirm);
        }

        // 背景を暗くしない
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // ダイアログを画面サイズに合わせる
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // Message表示
        if (mMessage != null) {
            // The message view is looked up only when a message was set, otherwise the layout's
            // own text stays.
            TextView tv = (TextView)findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_message_text);
            tv.setText(mMessage);
        }
        // ゲーム名表示
        if (mGameName1 != null) {
            TextView tv = (TextView)findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text);
            tv.setText(mGameName1);
        }
        // ゲーム名表示(ゲームが二つある場合のみ)
        if (mGameName1 != null && mGameName2 != null) {
            TextView tv = (TextView)findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name2_text);
            tv.setText(mGameName2);
        }

        // positiveボタンのハンドラを設定
        Button btn = (Button)findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_positive_button);
        // Both layouts must contain the positive and negative button ids, because these lookups
        // run without a null check.
        btn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 自ダイアログの非表示
                    dismiss();
                    // 外部で指定したイベント処理を呼び出す
                    if (mPositiveListener != null) {
                        mPositiveListener.onClick(v);
                    }
                }
            }
        );

        // Negativeボタンのハンドラを設定
        btn = (Button)findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_negative_button);

        // Reuses the btn variable. The positive button's listener was already attached, so it is
        // unaffected.
        btn.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 自ダイアログの非表示
                    dismiss();
                    // 外部で指定したイベント処理を呼び出す
                    if (mNegativeListener != null) {
                        mNegativeListener.onClick(v);
                    }
                }
            }
        );
    }

    /**
     * 表示メッセージ
     * 
     * @param message 表示メッセージ
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertGameConfirmDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    /**
     * ゲーム名の設定
     * 
     * @param  gameName ゲーム名
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertGameConfirmDialog setGameName(String gameName) {
        // Leaves any earlier second name in place. setGameName("A", "B") followed by
        // setGameName("C") still picks the two-name layout, showing C and B.
        mGameName1 = gameName;
        return this;
    }

    /**
     * ゲーム名の設定(2つ)
     * 
     * @param  gameName1 1つ目のゲーム名
     * @param  gameName2 2つ目のゲーム名
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertGameConfirmDialog setGameName(String gameName1, String gameName2) {
        // Passing null for either name gives the single-name layout. A null first name also means
        // no name is shown.
        mGameName1 = gameName1;
        mGameName2 = gameName2;
        return this;
    }

    /**
     * Positiveボタン押下時の処理の設定
     * @param  listener Positiveボタンがクリックされた時のリスナー
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertGameConfirmDialog setPositiveButton(View.OnClickListener listener) {
        // A null listener makes the positive button only dismiss the dialog.
        mPositiveListener = listener;
        return this;
    }

    /**
     * Negativeボタン押下時の処理の設定
     * @param  listener Negativeボタンがクリックされた時のリスナー
     * @return 自分自身のインスタンス (メソッドチェーン用)
     */
    public CompanionUtilAlertGameConfirmDialog setNegativeButton(View.OnClickListener listener) {
        // A null listener makes the negative button only dismiss the dialog.
        mNegativeListener = listener;
        return this;
    }

}
