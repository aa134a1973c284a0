/*
 * Static helpers that build and immediately show AlertDialogs from a message, an optional title
 * and optional listeners, given as resource ids or strings. The DialogOK overloads make a
 * non-cancelable dialog with one confirm button, so only that button closes it; DialogYesNo adds
 * yes and no buttons and stays cancelable; DialogMsg shows a bare message. Nothing is returned, so
 * callers learn what the user chose only through the listeners they pass.
 */
package com.jalroria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalroria.hellocctvp1.R;

public class DialogUtils {
	private static final String TAG = "DialogUtils";
	
	/**
	 * Cancelable and without buttons, so it closes only when the user cancels it, for example with
	 * back.
	 */
	public static void DialogMsg(Context context, String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(strMsg);
		builder.show();
	}
	
	public static void DialogOK(Context context, int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
		// The empty handler still lets the button close the dialog, since AlertDialog dismisses
		// itself after a button click.
		public void onClick(DialogInterface dialog, int id) {
			return;
			}
		})
		.show();
	}

    public static void DialogOK(Context context, int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
        .show();
    }

	/**
	 * The caller's listener runs on confirm and the dialog then dismisses itself, so the listener
	 * need not close it.
	 */
	public static void DialogOK(Context context, int title, int msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		.setTitle(title)
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(R.string.confirm, listener)
		.show();
	}

	/**
	 * Same as the titled version with a listener, minus the title.
	 */
	public static void DialogOK(Context context, int msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(
				R.string.confirm,listener)
				.show();
	}
    public static void DialogOK(Context context, int title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
        .show();
    }
    
    public static void DialogOK(Context context, int title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
        .setTitle(title)
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(R.string.confirm, listener)
        .show();
    }

    public static void DialogOK(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(
                R.string.confirm,
                
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
    }).show();
}

	
    /**
     * Cancelable, so pressing back closes it without calling either listener; a null listener
     * still leaves its button able to close the dialog.
     */
    public static void DialogYesNo( Context context,final int title, final int msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(R.string.yes, yesListener)
        .setNegativeButton(R.string.no, noListener)
        .show();
    }

    /**
     * Same as the resource-id version but takes the message as text, such as one built at run
     * time.
     */
    public static void DialogYesNo( Context context,final int title, final String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(R.string.yes, yesListener)
        .setNegativeButton(R.string.no, noListener)
        .show();
    }
    
}
