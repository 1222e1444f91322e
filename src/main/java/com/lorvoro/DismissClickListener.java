/*
 * Does nothing; the AlertDialog's own button handling closes the dialog.
 */
package com.lorvoro;

import android.content.DialogInterface;

/**
 *      「操作設定」對話框的「確定」按鈕監聽器，點擊後不做其他處理
 */

public final class DismissClickListener implements DialogInterface.OnClickListener{
    @Override
    public final void onClick(DialogInterface dialog, int which){
    }
}
