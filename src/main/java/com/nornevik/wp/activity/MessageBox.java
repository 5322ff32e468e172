package com.nornevik.wp.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.controller.NornevikListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.message.MessageController.FileShare;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.activity.uiutilities.UIFormatDate;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

/**
 * The message box: the messages of the Message table not yet dismissed (deleted = 0), newest
 * first. They are share invitations (msgtype 3: the shared folder and who shared it), upgrade
 * notes (1) and hints (4 alert, 5 confirm). Dismissing a message marks it deleted; the list
 * follows every change of the table. A tap on an invitation offers to accept or refuse it; once
 * the server has the answer, the message is dismissed.
 */
public class MessageBox extends ActivityFragmentLoginBase {
	/** msgtype of a share invitation; its title is the folder, its second title the sender. */
	private static final int TYPE_FILE_SHARE = 3;
	/** actiontype of acceptShareGroup: the invitation accepted, or refused. */
	private static final int ACTION_ACCEPT = 1;
	private static final int ACTION_REFUSE = 2;

	private MessageAdapter mAdapter;
	private LoadMessagesTask mLoadTask;
	private ContentObserver mMessageObserver;
	private final AnswerListener mAnswerListener = new AnswerListener();
	/** The invitation whose answer this box asked the server for, until the reply. */
	private NornevikContent.Message mAnswered;

	public static Intent actionMessageBox(Context context) {
		return new Intent(context, MessageBox.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_messagelist);
		setTitle(R.string.kb_messagebox_title);

		ListView sListView = (ListView) UiUtilities.getView(this, R.id.file_msg_list);
		sListView.setEmptyView(UiUtilities.getView(this, R.id.empty_view_msgbox));
		mAdapter = new MessageAdapter();
		sListView.setAdapter(mAdapter);
		sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter.getItem(position).msgType == TYPE_FILE_SHARE) {
					showAnswerDialog(mAdapter.getItem(position));
				}
			}
		});
		NornevikController.getInstance().addListener(mAnswerListener);

		mMessageObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				loadMessages();
			}
		};
		getContentResolver().registerContentObserver(NornevikContent.Message.CONTENT_URI, true,
				mMessageObserver);
		loadMessages();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mMessageObserver);
		NornevikController.getInstance().removeListener(mAnswerListener);
		AndroidUtils.cancelTask(mLoadTask, false);
		super.onDestroy();
	}

	@Override
	protected boolean checkWrappingSliding() {
		return true;
	}

	/**
	 * Reads the list again; a load still running is dropped.
	 */
	private void loadMessages() {
		AndroidUtils.cancelTask(mLoadTask, false);
		mLoadTask = new LoadMessagesTask();
		AndroidUtils.executeAsyncTask(mLoadTask);
	}

	/**
	 * Marks the message dismissed; the observer then reloads the list.
	 */
	private void dismissMessage(final long id) {
		final Context sContext = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues sValues = new ContentValues();
				sValues.put("deleted", 1);
				sContext.getContentResolver().update(NornevikContent.Message.CONTENT_URI, sValues,
						"_id = ?", new String[] { String.valueOf(id) });
			}
		}).start();
	}

	private void showAnswerDialog(final NornevikContent.Message message) {
		DialogInterface.OnClickListener sListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answerInvitation(message, which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		new NornevikAlertDialogBuilder(this)
				.setTitle(getString(R.string.kb_messagebox_shared_title, message.title))
				.setMessage(getString(R.string.kb_messagebox_shared_two_title, message.twotitle))
				.setNegativeButton(R.string.sharedfolder_refuse, sListener)
				.setPositiveButton(R.string.sharedfolder_accept, sListener).create().show();
	}

	/**
	 * Sends the answer with the share's nsid, which insertFileShareMessage stored in the detail.
	 */
	private void answerInvitation(NornevikContent.Message message, boolean accept) {
		mAnswered = message;
		showProgressDialog(accept ? R.string.accept_sharedfolder_progress : R.string.refuse_sharedfolder_progress);
		UserInfo sUser = mUserInfoPre.getUserInfo();
		NornevikController.getInstance().acceptShareGroup(sUser.getUid(), sUser.getSid(),
				FileShare.parserContent(message.detail).mnSId, null, accept ? ACTION_ACCEPT : ACTION_REFUSE, 0);
	}

	class AnswerListener extends NornevikListener {
		@Override
		public void acceptShareGroupCallback(final MessagingException result, int progress, final int type) {
			// Another box on the back stack did not ask; a start (progress 0) is no answer yet.
			if (mAnswered == null || result == null && progress < 100) {
				return;
			}
			final NornevikContent.Message sAnswered = mAnswered;
			mAnswered = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
					if (result != null) {
						showToast(type == ACTION_ACCEPT ? R.string.accept_sharedfolder_failure
								: R.string.refuse_sharedfolder_failure);
						return;
					}
					if (type == ACTION_ACCEPT) {
						showToast(R.string.accept_shared_success);
					}
					dismissMessage(sAnswered.mId);
				}
			});
		}
	}

	class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<NornevikContent.Message>> {
		@Override
		protected ArrayList<NornevikContent.Message> doInBackground(Void... params) {
			ArrayList<NornevikContent.Message> sMessages = new ArrayList<NornevikContent.Message>();
			Cursor c = getContentResolver().query(NornevikContent.Message.CONTENT_URI,
					NornevikContent.Message.CONTENT_PROJECTION, "deleted = ?",
					new String[] { String.valueOf(0) }, "datetime desc");
			if (c != null) {
				try {
					while (c.moveToNext()) {
						sMessages.add(NornevikContent.getContent(c, NornevikContent.Message.class));
					}
				} finally {
					c.close();
				}
			}
			return sMessages;
		}

		@Override
		protected void onPostExecute(ArrayList<NornevikContent.Message> result) {
			mAdapter.setMessages(result);
		}
	}

	class MessageAdapter extends BaseAdapter {
		private ArrayList<NornevikContent.Message> mMessages = new ArrayList<NornevikContent.Message>();

		void setMessages(ArrayList<NornevikContent.Message> messages) {
			mMessages = messages;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public NornevikContent.Message getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mMessages.get(position).mId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sView = convertView;
			if (sView == null) {
				sView = getLayoutInflater().inflate(R.layout.kb_messagelist_item, parent, false);
			}
			final NornevikContent.Message sMessage = getItem(position);
			TextView sTitle = (TextView) UiUtilities.getView(sView, R.id.title);
			TextView sTwoTitle = (TextView) UiUtilities.getView(sView, R.id.twotitle);
			TextView sTime = (TextView) UiUtilities.getView(sView, R.id.message_time);
			if (sMessage.msgType == TYPE_FILE_SHARE) {
				sTitle.setText(getString(R.string.kb_messagebox_shared_title, sMessage.title));
				sTwoTitle.setText(getString(R.string.kb_messagebox_shared_two_title, sMessage.twotitle));
			} else {
				sTitle.setText(sMessage.title);
				sTwoTitle.setText(sMessage.twotitle);
			}
			sTime.setText(UIFormatDate.getRelativeTimeSpanString(sMessage.dateTime,
					System.currentTimeMillis()));
			UiUtilities.getView(sView, R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissMessage(sMessage.mId);
				}
			});
			return sView;
		}
	}
}
