/*
 * Receives text shared from other apps and forwards it to a TV. onCreate finds the edit fields,
 * then reads an ACTION_SEND text/plain intent and shows either a link form with title and address
 * for http or https text, or a plain text field. Sending goes through RemoteControlService, from
 * the menu or from the keyboard's send action; the menu's send shows an error dialog when no TV is
 * in the list. For links the menu can also store the link in a private preferences file, as a
 * count plus indexed title and value keys, skipping addresses already stored.
 */
package de.zentanor.android.mecaremote.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zentanor.android.mecaremote.R;
import de.zentanor.android.mecaremote.models.TvList;
import de.zentanor.android.mecaremote.models.content.Function;
import de.zentanor.android.mecaremote.network.service.RemoteControlService;
import de.zentanor.android.mecaremote.utils.ViewHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ShareTextActivity extends AppCompatActivity
{
	/**
	 * Name of the preferences file that holds the stored links.
	 */
	private static final String PREFERENCE_WEB_LINKS =
		"de.zentanor.android.mecaremote.views.widget.FunctionsView.PREFERENCE_WEB_LINKS";

	private EditText etTextMessage;
	private EditText etWebLinkAddress;
	private EditText etWebLinkTitle;
	/**
	 * Set by handleIntent during onCreate, before the options menu is built, so it decides which
	 * form is shown, what send does and whether the add-link item appears.
	 */
	private boolean isWebLink;

	private SharedPreferences getPreferences()
	{
		return getSharedPreferences(PREFERENCE_WEB_LINKS, MODE_PRIVATE);
	}

	public static String getWebLinkTitle(String webLink)
	{
		try
		{
			URI uri = new URI(webLink);
			// A link without a host, e.g. one whose host name holds an underscore, keeps its text.
			if (uri.getHost() != null)
			{
				webLink = uri.getHost();
				webLink = webLink.replace("www.", "");
			}
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}

		return webLink;
	}

	private void handleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();
		String type = intent.getType();
		String extraText = intent.getStringExtra("android.intent.extra.TEXT");

		// Only a plain-text send that carries text sets up the views and the toolbar; any other
		// intent leaves both untouched.
		if (action.equals(Intent.ACTION_SEND) && type.equals("text/plain") && extraText != null)
		{
			if (extraText.startsWith("http://") || extraText.startsWith("https://"))
			{
				isWebLink = true;
			}

			int title;

			if (isWebLink)
			{
				initShareWebLinkViews(extraText);
				title = R.string.label_shareWebLink;
			}
			else
			{
				initShareTextViews(extraText);
				title = R.string.label_shareText;
			}

			initActionBar(title);
		}
	}

	private void initActionBar(int title)
	{
		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(title);
		}
	}

	private void initEditTexts()
	{
		etWebLinkTitle = findViewById(R.id.web_link_title);
		etWebLinkAddress = findViewById(R.id.web_link_address);
		etTextMessage = findViewById(R.id.text_msg);

		// The keyboard's send action sends straight away, without the TV-list check that the
		// menu's send item makes.
		etWebLinkAddress.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean processed = false;

				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					sendWebLink();
					processed = true;
				}

				return processed;
			}
		});

		etTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean processed = false;

				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					sendText();
					processed = true;
				}

				return processed;
			}
		});
	}

	private void initShareTextViews(String text)
	{
		ViewHelper.setViewVisible(etWebLinkTitle, false);
		ViewHelper.setViewVisible(etWebLinkAddress, false);
		ViewHelper.setViewVisible(etTextMessage, true);

		etTextMessage.setText(text);
	}

	private void initShareWebLinkViews(String webLink)
	{
		ViewHelper.setViewVisible(etWebLinkTitle, true);
		ViewHelper.setViewVisible(etWebLinkAddress, true);
		ViewHelper.setViewVisible(etTextMessage, false);

		etWebLinkAddress.setText(webLink);
		etWebLinkTitle.setText(getWebLinkTitle(webLink));
	}

	/**
	 * Reads the values at indexes 0 up to numberOfWebLinks - 1 and skips missing ones. Titles are
	 * not read, since only addresses are compared for duplicates.
	 */
	private List<String> restoreWebLinks()
	{
		List<String> webLinks = new ArrayList<>();

		SharedPreferences prefs = getPreferences();

		int length = prefs.getInt("numberOfWebLinks", 0);

		for (int i = 0; i < length; i++)
		{
			String webLink = prefs.getString("webLinkValue" + i, null);
			if (webLink != null)
			{
				webLinks.add(webLink);
			}
		}

		return webLinks;
	}

	private void sendText()
	{
		String msg = etTextMessage.getText().toString();
		RemoteControlService.sendText(this, msg);
	}

	private void sendWebLink()
	{
		String msg = etWebLinkAddress.getText().toString();
		RemoteControlService.sendWebLink(this, msg);
	}

	private void showError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_action_error);
		builder.setTitle(R.string.error_title_shareText);
		builder.setMessage(R.string.error_message_shareText);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Appends at index numberOfWebLinks and raises the count by one: with 2 stored links the new
	 * one goes to webLinkTitle2 and webLinkValue2 and the count becomes 3. commit writes
	 * synchronously, before the toast is shown.
	 */
	private void storeWebLink(Function webLink)
	{
		SharedPreferences prefs = getPreferences();
		int length = prefs.getInt("numberOfWebLinks", 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("numberOfWebLinks", length + 1);

		editor.putString("webLinkTitle" + length, webLink.title);
		editor.putString("webLinkValue" + length, webLink.value);

		editor.commit();
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_text);

		initEditTexts();
		handleIntent(getIntent());
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.share_text, menu);
		// The add-link item is shown only for links.
		menu.findItem(R.id.add_web_link).setVisible(isWebLink);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home)
		{
			finish();
		}
		else if (itemId == R.id.send)
		{
			// With no TV in the list nothing is sent, and an error dialog is shown instead.
			if (TvList.isEmpty())
			{
				showError();
			}
			else if (isWebLink)
			{
				sendWebLink();
			}
			else
			{
				sendText();
			}
		}
		else if (itemId == R.id.add_web_link)
		{
			String webLinkTitle = etWebLinkTitle.getText().toString();
			String webLinkAddress = etWebLinkAddress.getText().toString();

			// Duplicates are matched by exact address text, so the same address with a different
			// title is not stored again.
			if (!restoreWebLinks().contains(webLinkAddress))
			{
				storeWebLink(new Function(webLinkTitle, webLinkAddress));
				Toast.makeText(this, R.string.toast_webLinkAdded, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.toast_webLinkExists, Toast.LENGTH_LONG).show();
			}
		}

		// Every item, including the ones handled above, falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
}
