// Stand-in for Material Components' MaterialAlertDialogBuilder: hands each call on to the
// framework's AlertDialog.Builder, which builds and shows the dialog.
package com.google.android.material.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds a framework dialog, so no Material theme is applied, unlike the library builder.
 */
public class MaterialAlertDialogBuilder {
    private final android.app.AlertDialog.Builder builder;

    public MaterialAlertDialogBuilder(Context context) {
        builder = new android.app.AlertDialog.Builder(context);
    }

    public MaterialAlertDialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public MaterialAlertDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public MaterialAlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        builder.setItems(items, listener);
        return this;
    }

    public MaterialAlertDialogBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checked,
            DialogInterface.OnMultiChoiceClickListener listener) {
        builder.setMultiChoiceItems(items, checked, listener);
        return this;
    }

    public MaterialAlertDialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public MaterialAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public MaterialAlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
        return this;
    }

    public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public MaterialAlertDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    public AlertDialog show() {
        // Unlike the library, which builds an AppCompat dialog itself, this shows a framework
        // dialog and wraps it.
        return new AlertDialog(builder.show());
    }
}
