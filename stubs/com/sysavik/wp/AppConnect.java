/*
 * Stand-in for the outside ad and offer-wall SDK (no registry serves it). It shows a plain dialog
 * in place of the pop-up ad and of the offer wall, and it answers unpaid: it holds no points and
 * nothing in it adds any.
 */
package com.sysavik.wp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class AppConnect {
	private static AppConnect instance;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("积分", 0);
	}

	public void showPopAd(Context context, int theme) {
		final Dialog dialog = new Dialog(context, theme);
		TextView view = new TextView(context);
		view.setText("广告");
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	public void showOffers(Context context) {
		new AlertDialog.Builder(context).setTitle("积分墙")
				.setMessage("暂时没有可做的任务").setPositiveButton("确定", null)
				.show();
	}

	public void close() {
		synchronized (AppConnect.class) {
			instance = null;
		}
	}
}
