/*
 * Lets the user enter a phone number, a secret code and an amount for one of three providers, then
 * opens the dialer with that provider's USSD refill code. onCreateView reads the stored provider
 * id, which selects the preference keys, the amount list and the quick action menu; the other
 * methods rely on those fields having been set there first. Contact picking goes from a permission
 * request to the picker activity, and onActivityResult writes the result into the phone field.
 * While the remember box is checked, the secret is kept in preferences under the provider's key.
 * submitRefill validates the input and asks for confirmation before building the tel: URI,
 * optionally copying the code to the clipboard.
 */
package th.lanvifen.unliminet.topup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import th.lanvifen.unliminet.util.PhoneNumber;
import th.lanvifen.unliminet.util.quickaction.ActionItem;
import th.lanvifen.unliminet.util.quickaction.QuickAction;
import th.lanvifen.unliminet.util.quickaction.QuickActionBase;

public class MainActivityFragment extends Fragment {

	/**
	 * Filled by the generated view binder during onCreateView and set back to null by its unbind;
	 * the handlers below assume they are bound.
	 */
	@Bind(R.id.te_phone_number) EditText phone_number;
	@Bind(R.id.secret_code) EditText secret_code;
	@Bind(R.id.remember_secret) CheckBox remember_secret;
	@Bind(R.id.amount) Spinner amount;
	@Bind(R.id.unliminet) TextView unliminet;

	/**
	 * One request code is shared by the permission request and the picker activity, so both
	 * callbacks recognise the same contact flow.
	 */
	private static final int PICK_CONTACT = 1122;
	private SharedPreferences prefs;
	/**
	 * Set per provider in onCreateView: secretCheckKey holds whether to remember the secret, and
	 * secretKey holds the secret text itself.
	 */
	private String secretCheckKey;
	private String secretKey;
	/**
	 * Menu item id stored under "actionProvider", defaulting to R.id.action_ais; any id other than
	 * the ais or dtac ones is treated as the true provider throughout.
	 */
	private int providerId;
	/**
	 * Rebuilt by showActionMenu on every updateProviderView call; onUnliminetLink needs it to be
	 * non-null.
	 */
	private QuickAction quickAction;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_main, container, false);
		ButterKnife.bind(this, layout);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		providerId = prefs.getInt("actionProvider", R.id.action_ais);
		// Example: a stored R.id.action_dtac gives the keys "dtacSecretChk" and "dtacSecret" and
		// fills the spinner from dtac_amount.
		switch (providerId){
			case R.id.action_ais:
				secretCheckKey = "aisSecretChk";
				secretKey = "aisSecret";
				ArrayAdapter<CharSequence> aisAdapter =
						ArrayAdapter.createFromResource(getActivity(), R.array.ais_amount,
								android.R.layout.simple_spinner_dropdown_item);
				amount.setAdapter(aisAdapter);
				break;
			case R.id.action_dtac:
				secretCheckKey = "dtacSecretChk";
				secretKey = "dtacSecret";
				ArrayAdapter<CharSequence> dtacAdapter =
						ArrayAdapter.createFromResource(getActivity(), R.array.dtac_amount,
								android.R.layout.simple_spinner_dropdown_item);
				amount.setAdapter(dtacAdapter);
				break;
			default: //R.id.action_true
				secretCheckKey = "trueSecretChk";
				secretKey = "trueSecret";
				ArrayAdapter<CharSequence> trueAdapter =
						ArrayAdapter.createFromResource(getActivity(), R.array.true_amount,
								android.R.layout.simple_spinner_dropdown_item);
				amount.setAdapter(trueAdapter);
				break;
		}
		// Has to follow the switch, because providerId picks the link text and the menu entries.
		updateProviderView();

		// Stored values are applied only when there is no saved instance state, so a recreated
		// fragment does not reapply them over the current input.
		if (savedInstanceState==null){
			boolean secretCheck = prefs.getBoolean(secretCheckKey, false);
			if (secretCheck) {
				String secret = prefs.getString(secretKey,null);
				logDebug("mSecretCheckBox "+secret);
				// The text is restored first. Checking the box then fires onRememberSecret, which
				// writes that text back to preferences.
				secret_code.setText(secret);
				remember_secret.setChecked(true);
			}
		}

		return layout;
	}

	/**
	 * Picks the link text, package name and store link for the provider. The second menu item is
	 * titled "open" when that package is installed and "add" otherwise, and onItemClick later
	 * compares this title to choose between launching the app and viewing the link.
	 */
	private void updateProviderView() {
		int provider;
		String appPackageName;
		String appPlayName;
		if (providerId == R.id.action_ais) {
			provider = R.string.unliminet_ais;
			appPackageName = getString(R.string.package_name_ais);
			appPlayName = getString(R.string.link_ais);
		}
		else if (providerId == R.id.action_dtac) {
			provider = R.string.unliminet_dtac;
			appPackageName = getString(R.string.package_name_dtac);
			appPlayName = getString(R.string.link_dtac);
		}
		else {
			provider = R.string.unliminet_true;
			appPackageName = getString(R.string.package_name_true);
			appPlayName = getString(R.string.link_true);
		}
		ActionItem item = new ActionItem();
		if (isPackageInstalled(appPackageName)) {
			item.setTitle(getString(R.string.open));
			item.setIcon(getResources().getDrawable(android.R.drawable.ic_media_play));
		} else {
			item.setTitle(getString(R.string.add));
			item.setIcon(getResources().getDrawable(android.R.drawable.ic_input_add));
		}
		showActionMenu(item, appPackageName, appPlayName);

		// Html.fromHtml renders any markup held in the provider's string resource.
		unliminet.setText(Html.fromHtml(getString(provider)));
	}

	/**
	 * On API 23 and above without READ_CONTACTS, this only asks for the permission;
	 * onRequestPermissionsResult calls back here once it is granted and then reaches the picker. A
	 * failure to start the picker shows a toast.
	 */
	private void requestContactPick() {

		// Check the SDK version and whether the permission is already granted or not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {

			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PICK_CONTACT);

		} else {
			// Picking from Phone.CONTENT_URI returns a phone row URI, which getContactPhoneNumber
			// queries for the NUMBER column.
			Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			try {
				startActivityForResult(contactIntent, PICK_CONTACT);
			} catch (Exception e) {
				showToast(R.string.cannot_get_contact);
			}
		}
	}

	@OnClick(R.id.clear) void onClearNumber() {
		phone_number.setText("");
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The permission is checked again rather than read from grantResults; granted goes back
		// into requestContactPick, denied shows a toast, and other request codes are ignored.
		switch (requestCode) {
			case PICK_CONTACT: {
				if (ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
					requestContactPick();
				} else {
					showToast(R.string.cannot_get_contact);
				}
				break;
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_CONTACT) {
			logDebug("PICK_CONTACT " + data);
			// make sure that the contact picker was successful
			if (resultCode == Activity.RESULT_OK) {
				// A null result from the lookup makes setText clear the field.
				String rawNumber = getContactPhoneNumber(data);
				phone_number.setText(rawNumber);
			}
		} else {
			// this is not the request we are looking for, pass it off to super
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns the number from PhoneNumber.getNumber, or null when there is no data URI, the query
	 * gives no cursor, the row is missing, the number is empty, or PhoneNumber rejects it. Only
	 * the null-cursor and rejected cases show a snackbar.
	 */
	private String getContactPhoneNumber(Intent data) {

		Cursor cursor = null;
		String phoneNumber = null;
		String errorInfo = "ContactError";
		if (data.getData() != null) {
			cursor = getActivity().getContentResolver()
					.query(data.getData(), null, null, null, null);
			if (cursor == null)
				Snackbar.make(phone_number, R.string.contact_not_available, Snackbar.LENGTH_LONG)
						.setAction(errorInfo, null).show();
			else {
				// move the cursor to the first record since we know we'll only be getting one
				String contactRawNumber = null;
				if (cursor.moveToFirst()) {

					// get the contact number in the given column. null means not found
					contactRawNumber =
							cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				// The cursor is closed before the number is parsed, so it is released whether or
				// not the number is accepted.
				cursor.close();
				if (!TextUtils.isEmpty(contactRawNumber)) {
					PhoneNumber p =
							new PhoneNumber(contactRawNumber);
					// Only a number that PhoneNumber accepts is returned; for a rejected one the
					// raw text goes to logDebug.
					if (p.isValid()) {
						phoneNumber = p.getNumber();
					} else {
						Snackbar.make(phone_number, R.string.invalid_number, Snackbar.LENGTH_LONG)
								.setAction(errorInfo, null).show();
						logDebug("PhoneNumber " + p.getRawNumber());
					}
				}
			}
		}
		return phoneNumber;
	}

	/**
	 * Checking stores the flag together with the current secret text; unchecking sets the flag to
	 * false and removes the secret. This also runs from setChecked(true) during the restore in
	 * onCreateView.
	 */
	@OnCheckedChanged(R.id.remember_secret) void onRememberSecret(boolean isChecked) {
		if (isChecked) {
			prefs.edit()
					.putBoolean(secretCheckKey, true)
					.putString(secretKey, secret_code.getText().toString())
					.apply();
		} else {
			prefs.edit()
					.putBoolean(secretCheckKey, false)
					.putString(secretKey, null)
					.apply();
		}

	}

	@OnTextChanged(R.id.secret_code) void onSecretChanged(SpannableStringBuilder charSequence) {
		String code = charSequence.toString();
		logDebug("onSecretChanged " + code);
		// While the box is checked, only text of exactly 4 characters is saved. Example: typing
		// "1234" saves it, and deleting back to "123" leaves "1234" stored.
		if (remember_secret.isChecked() && code.length() == 4) {
			prefs.edit()
					.putString(secretKey, code)
					.apply();
			logDebug("saved mSecretCode " + secretKey);
		}
	}

	@OnClick(R.id.contact_list) void onContactRequest() {
		requestContactPick();
	}

	/**
	 * quickAction was built by updateProviderView during onCreateView.
	 */
	@OnClick(R.id.unliminet) void onUnliminetLink() {
		quickAction.show(unliminet);
	}

	private void showToast(int toastStringId) {
		Toast.makeText(getActivity(), toastStringId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order and stop at the first failure: empty phone, phone not 10 characters,
	 * empty secret, secret not 4 characters. secret is assigned inside the third condition, so it
	 * holds a value whenever the else branch uses it. Example: "0812345678" with "1234" passes all
	 * four checks.
	 */
	public void submitRefill() {
		final String phone = phone_number.getText().toString();
		final String secret;
		if (TextUtils.isEmpty(phone)) {
			Snackbar.make(phone_number, R.string.please_type_phone_number, Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}else if (phone.length() != 10) {
			Snackbar.make(phone_number, R.string.please_type_phone_10digit, Snackbar.LENGTH_LONG).setAction("Action", null).show();
		} else if (TextUtils.isEmpty(secret = secret_code.getText().toString())) {
			Snackbar.make(secret_code, R.string.please_type_secret_code, Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}else if ((secret.length() != 4)) {
			Snackbar.make(secret_code, R.string.please_type_secret_4digit, Snackbar.LENGTH_LONG).setAction("Action", null).show();
		}else{
			String msg;
			// The three branches differ only in the provider name inserted into the confirm_refill
			// format.
			if (providerId == R.id.action_ais){
				msg = getString(R.string.confirm_refill, getString(R.string.action_ais), phone, amount.getSelectedItem().toString());
			}else if (providerId == R.id.action_dtac){
				msg = getString(R.string.confirm_refill, getString(R.string.action_dtac), phone, amount.getSelectedItem().toString());
			}else{
				msg = getString(R.string.confirm_refill, getString(R.string.action_true), phone, amount.getSelectedItem().toString());
			}
			new AlertDialog.Builder(getActivity())
					.setMessage(msg)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri refillUri;
							// The spinner's selected text is read again on OK and put into the
							// code exactly as shown.
							switch (providerId) {
								case R.id.action_ais:
									refillUri = createAisRefillUri(phone, secret, amount.getSelectedItem().toString());
									break;
								case R.id.action_dtac:
									refillUri = createDtacRefillUri(phone, secret, amount.getSelectedItem().toString());
									break;
								default:
									refillUri = createTrueRefillUri(phone, secret, amount.getSelectedItem().toString());
									break;
							}

							logDebug(refillUri.toString());

							// ACTION_DIAL only fills the dialer with the code, and the user still
							// places the call.
							Intent refillIntent = new Intent(Intent.ACTION_DIAL);
							refillIntent.setData(refillUri);
							startActivity(refillIntent);
						}
					}).show();
		}
	}

	// USSD code: *666*phone*amount*secret#
	private Uri createTrueRefillUri(String phone, String secret, String amount) {
		// Example: phone 0812345678, amount 50 and secret 1234 give *666*0812345678*50*1234.
		String refillCode = "*666*" + phone + "*" + amount + "*" + secret;
		copyToClipboard(refillCode+"#");
		// Only the final '#' is encoded, because a raw '#' would start a URI fragment and be cut
		// from the dialled number; the clipboard copy keeps the plain '#'.
		String uriString = "tel:" + refillCode + Uri.encode("#");
		logDebug("createTrueRefillCode " + phone + " / " + secret + " / " + amount);
		return Uri.parse(uriString);
	}

	// USSD code: *123*secret*phone*amount#
	private Uri createAisRefillUri(String phone, String secret, String amount) {
		// Example: phone 0812345678, amount 50 and secret 1234 give *123*1234*0812345678*50.
		String refillCode = "*123*" + secret + "*" + phone + "*" + amount;
		copyToClipboard(refillCode+"#");
		String uriString = "tel:" + refillCode + Uri.encode("#");
		logDebug("createAisRefillCode " + phone + " / " + secret + " / " + amount);
		return Uri.parse(uriString);
	}

	// USSD code: *211*1*phone*secret*amount*1#
	private Uri createDtacRefillUri(String phone, String secret, String amount) {
		// Example: phone 0812345678, amount 50 and secret 1234 give *211*1*0812345678*1234*50*1.
		String refillCode = "*211*1*" + phone + "*" + secret + "*" + amount + "*1";
		copyToClipboard(refillCode+"#");
		String uriString = "tel:" + refillCode + Uri.encode("#");
		logDebug("createDtacRefillCode " + phone + " / " + secret + " / " + amount);
		return Uri.parse(uriString);
	}

	/**
	 * Copies only when the "saveClipboard" preference is true or unset. The parameter holds the
	 * clip text, while the clip label is "ussd", and the toast shows the copied code.
	 */
	private void copyToClipboard(String label) {
		if (prefs.getBoolean("saveClipboard", true)) {

			ClipboardManager clipboard =
					(ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("ussd", label);
			if (clipboard != null) {
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(), getString(R.string.saved_clipboard, label), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	// Debug logging is disabled.
	private void logDebug(String s) {
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * the only path to false.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager packageManager = getActivity().getPackageManager();
		boolean installed = false;
		try {
			PackageInfo info = packageManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			logDebug(info.packageName);
			installed =  true;
		} catch (PackageManager.NameNotFoundException e) {
			installed =  false;
		}
		return installed;
	}

	/**
	 * The order in which items are added fixes the positions onItemClick switches on: share is at
	 * 0 and the provider item is at 1.
	 */
	private void showActionMenu(final ActionItem item, final String appPackageName, final String appPlayName) {
		ActionItem shareItem = new ActionItem();
		shareItem.setTitle(getString(R.string.quick_code_share));
		shareItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_share));

		quickAction = new QuickAction(getActivity());
		quickAction.addActionItem(shareItem);
		quickAction.addActionItem(item);

		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickActionBase.OnActionItemClickListener() {
			@Override public void onDismiss() {
			}

			@Override public void onItemClick(int position) {
				switch (position) {
					case 0:
						share();
						break;
					case 1:
						// This branch matches the title set in updateProviderView. A
						// NullPointerException while launching is caught and only passed to
						// logDebug, which does nothing.
						if (item.getTitle().equals(getString(R.string.open))) {
							try {
								PackageManager manager = getActivity().getPackageManager();

								Intent launchIntent =
										manager.getLaunchIntentForPackage(appPackageName);
								startActivity(launchIntent);
							} catch (NullPointerException e) {
								logDebug(e.toString());
							}
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(appPlayName));
							startActivity(intent);
						}
						break;
				}
			}

			// Sends the provider link text as the subject and the store link as the body through a
			// chooser.
			private void share() {
				// Create an implicit intent, for sharing content
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, unliminet.getText());
				shareIntent.putExtra(Intent.EXTRA_TEXT, appPlayName);
				shareIntent.setType("text/*");
				// Create intent to show chooser
				Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_via));
				// Try to invoke the intent.
				startActivity(chooser);
			}
		});
	}
}
