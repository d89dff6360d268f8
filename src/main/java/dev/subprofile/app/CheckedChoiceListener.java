/*
 * The array is kept by reference, so whatever onMemberChecked writes into it is seen by every
 * other holder of that same array.
 */
package dev.subprofile.app;

import android.content.DialogInterface;

// 複数選択ダイアログのチェック変更を MainActivity へ渡す。
public final class CheckedChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;
    public CheckedChoiceListener(boolean[] checked) { this.checked = checked; }
    @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) { MainActivity.onMemberChecked(checked, dialog, which, isChecked); }
}
