/*
 * Drives MainActivity under Robolectric the way a user would, then checks what shows on screen,
 * what lands in the default SharedPreferences and the clipboard, and which intents get started.
 * Small helpers start the activity, run the main looper, click views and read text. topUp and
 * pickContact chain those helpers into whole flows that several tests reuse. Preferences written
 * by one activity are read by the next one started in the same test, which is how carrier
 * switching and the remembered secret are checked across restarts. getNextStartedActivity removes
 * the intent it returns, so repeated calls walk the launches in order.
 */
package th.lanvifen.unliminet.topup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the app does, run from MainActivity as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests read and seed these preferences directly, using the same keys the activity uses,
     * such as actionProvider, saveClipboard and the carrier-prefixed secret keys.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views and
        // listeners are ready when this returns; a null intent gives a plain launch.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(null);
    }

    private static void idle() {
        // Runs every task posted to the main looper, so posted work such as menu population and
        // dialog or click follow-ups has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks and lets ButterKnife's debouncing click listener accept the next click. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static Menu menu(Activity activity) {
        // Idles first because the toolbar menu is filled by posted work; reading it earlier could
        // find items missing.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Checks every carrier-dependent part at once: the title on both the activity and the toolbar,
     * the applied theme, the theme's colorPrimary against the carrier colour, the spinner entries
     * against the carrier's amount array, and the label text.
     */
    private static void assertCarrier(MainActivity activity, String title, int theme, int color,
            int amounts, int label) {
        assertEquals(title, activity.getTitle().toString());
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(theme, (int) shadowOf(activity).callGetThemeResId());
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(activity.getResources().getColor(color), primary.data);
        Spinner amount = (Spinner) activity.findViewById(R.id.amount);
        // Copies the spinner entries out as strings so the whole list can be compared with the
        // resource array in one assertion.
        String[] shown = new String[amount.getCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = amount.getItemAtPosition(i).toString();
        assertArrayEquals(activity.getResources().getStringArray(amounts), shown);
        // The label resource holds HTML, so it is reduced to plain text before it is compared with
        // what the view shows.
        assertEquals(Html.fromHtml(activity.getString(label)).toString(),
                text(activity, R.id.unliminet).getText().toString());
    }

    /** Types a valid top-up, presses the FAB and OK, and returns what the dialer was given. */
    private static Intent topUp(MainActivity activity) {
        // A 10-digit number and a 4-digit secret pass every check that
        // topUpShowsOnlyTheFirstFailedCheck exercises, so the FAB opens the confirm dialog instead
        // of a snackbar.
        text(activity, R.id.te_phone_number).setText("0812345678");
        text(activity, R.id.secret_code).setText("1234");
        click(activity, R.id.fab);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String snackbar(Activity activity) {
        // Returns null when no snackbar has been shown, because the snackbar_text view then does
        // not exist in the hierarchy.
        TextView snackbar = text(activity, R.id.snackbar_text);
        return snackbar == null ? null : snackbar.getText().toString();
    }

    @Test public void startsWithTheSavedCarrierOrAis() {
        MainActivity activity = start();
        // With no actionProvider stored, AIS is the carrier used.
        assertCarrier(activity, "AIS", R.style.AisTheme, R.color.aisDark, R.array.ais_amount, R.string.unliminet_ais);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test public void carrierMenuShowsCarriersAndRestartsWithTheOnePicked() {
        MainActivity activity = start();
        Menu menu = menu(activity);
        int[] ids = {R.id.action_ais, R.id.action_dtac, R.id.action_true};
        int[] colors = {R.color.aisDark, R.color.dtacDark, R.color.truemoveDark};
        // Each carrier item's title carries a colour span in that carrier's dark colour; only the
        // current carrier, AIS at index 0, is disabled.
        for (int i = 0; i < ids.length; i++) {
            MenuItem item = menu.findItem(ids[i]);
            Spanned title = (Spanned) item.getTitle();
            ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
            assertEquals(activity.getResources().getColor(colors[i]), spans[0].getForegroundColor());
            assertEquals(i != 0, item.isEnabled());
        }

        // Stores a DTAC secret ahead of time so the restarted activity can be checked for
        // restoring it.
        prefs.edit().putBoolean("dtacSecretChk", true).putString("dtacSecret", "9876").apply();
        // Picking a carrier saves its menu id as actionProvider and finishes the activity; the
        // restart is launched through the intent it starts.
        menu.performIdentifierAction(R.id.action_dtac, 0);
        assertEquals(R.id.action_dtac, prefs.getInt("actionProvider", 0));
        assertTrue(activity.isFinishing());

        // Feeds the started intent into a new activity, which then reads the DTAC choice back from
        // preferences.
        MainActivity restarted = start(shadowOf(activity).getNextStartedActivity());
        assertCarrier(restarted, "DTAC", R.style.DtacTheme, R.color.dtacDark, R.array.dtac_amount, R.string.unliminet_dtac);
        assertTrue(((CheckBox) restarted.findViewById(R.id.remember_secret)).isChecked());
        assertEquals("9876", text(restarted, R.id.secret_code).getText().toString());
        assertFalse(menu(restarted).findItem(R.id.action_dtac).isEnabled());
    }

    @Test public void clipboardSettingFlipsAndStopsTheCopy() {
        MainActivity activity = start();
        MenuItem clipboardItem = menu(activity).findItem(R.id.action_clipboard);
        // The clipboard setting starts checked; turning it off stores saveClipboard as false.
        assertTrue(clipboardItem.isChecked());
        menu(activity).performIdentifierAction(R.id.action_clipboard, 0);
        assertFalse(clipboardItem.isChecked());
        assertFalse(prefs.getBoolean("saveClipboard", true));

        // With the setting off, the top-up still dials, but nothing is put on the clipboard and no
        // toast appears.
        assertEquals(Intent.ACTION_DIAL, topUp(activity).getAction());
        assertFalse(((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void topUpConfirmsCopiesAndDials() {
        MainActivity activity = start();
        Intent dial = topUp(activity);
        // The confirm message is built from the carrier name, the phone number and the amount,
        // here the 10 left at the spinner's starting selection.
        assertEquals(activity.getString(R.string.confirm_refill, "AIS", "0812345678", "10"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Inside the tel: URI the closing # is encoded as %23, while the clipboard copy and the
        // toast keep the plain # form.
        assertEquals("tel:*123*1234*0812345678*10%23", dial.getDataString());
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("*123*1234*0812345678*10#", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.saved_clipboard, "*123*1234*0812345678*10#"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test public void topUpShowsOnlyTheFirstFailedCheck() {
        // Each case gets past the checks before it and fails exactly one: empty number, 9 digits,
        // a valid number with an empty secret, then a 3-digit secret.
        String[][] cases = {{"", ""}, {"081234567", ""}, {"0812345678", ""}, {"0812345678", "123"}};
        int[] messages = {R.string.please_type_phone_number, R.string.please_type_phone_10digit,
                R.string.please_type_secret_code, R.string.please_type_secret_4digit};
        for (int i = 0; i < cases.length; i++) {
            MainActivity activity = start();
            text(activity, R.id.te_phone_number).setText(cases[i][0]);
            text(activity, R.id.secret_code).setText(cases[i][1]);
            click(activity, R.id.fab);
            assertEquals(activity.getString(messages[i]), snackbar(activity));
            // A failed check shows its snackbar and never opens the confirm dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test public void eachCarrierDialsItsOwnCode() {
        // Carriers order the inputs differently: DTAC puts the number before the secret, and TRUE
        // puts the amount between the number and the secret, each with its own fixed parts.
        prefs.edit().putInt("actionProvider", R.id.action_dtac).apply();
        assertEquals("tel:*211*1*0812345678*1234*10*1%23", topUp(start()).getDataString());
        prefs.edit().putInt("actionProvider", R.id.action_true).apply();
        assertEquals("tel:*666*0812345678*10*1234%23", topUp(start()).getDataString());
    }

    @Test public void rememberSecretStoresUpdatesClearsAndRestores() {
        MainActivity activity = start();
        CheckBox remember = (CheckBox) activity.findViewById(R.id.remember_secret);
        TextView secret = text(activity, R.id.secret_code);
        secret.setText("1234");
        // Checking the box stores the check flag and the current secret under AIS-prefixed keys.
        remember.setChecked(true);
        assertTrue(prefs.getBoolean("aisSecretChk", false));
        assertEquals("1234", prefs.getString("aisSecret", null));
        secret.setText("5678");
        assertEquals("5678", prefs.getString("aisSecret", null));
        // A 3-digit secret is not written, so the last 4-digit value 5678 stays stored.
        secret.setText("567");
        assertEquals("5678", prefs.getString("aisSecret", null));

        // A fresh start reads both keys back, restoring the checked box and the stored secret.
        MainActivity again = start();
        assertTrue(((CheckBox) again.findViewById(R.id.remember_secret)).isChecked());
        assertEquals("5678", text(again, R.id.secret_code).getText().toString());

        // The first activity is still alive, and its listener clears the stored secret and sets
        // the flag to false.
        remember.setChecked(false);
        assertFalse(prefs.getBoolean("aisSecretChk", true));
        assertNull(prefs.getString("aisSecret", null));
    }

    @Test public void clearButtonEmptiesThePhoneNumber() {
        MainActivity activity = start();
        text(activity, R.id.te_phone_number).setText("0812345678");
        click(activity, R.id.clear);
        assertEquals("", text(activity, R.id.te_phone_number).getText().toString());
    }

    private static void pickContact(MainActivity activity, String number) {
        // Registers a one-row cursor holding the given number at this contact URI, so the
        // activity's query on the returned URI sees exactly that number.
        Uri row = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(Phone.NUMBER));
        cursor.setResults(new Object[][] {{number}});
        shadowOf(activity.getContentResolver()).setCursor(row, cursor);
        click(activity, R.id.contact_list);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The contacts button, with permission already granted, starts a pick over phone contacts.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        // Returns the row URI as the pick result; idling lets the activity finish handling it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        idle();
    }

    @Test public void pickedContactFillsTheCleanedNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = start();
        pickContact(activity, "+66 81-234 5678");
        // The +66 prefix becomes a leading 0 and the spaces and dash are dropped, giving
        // 0812345678.
        assertEquals("0812345678", text(activity, R.id.te_phone_number).getText().toString());
    }

    @Test public void contactWithoutAUsableNumberLeavesTheFieldEmpty() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = start();
        // An empty number leaves the field empty and shows no snackbar.
        pickContact(activity, "");
        assertEquals("", text(activity, R.id.te_phone_number).getText().toString());
        assertNull(snackbar(activity));

        // A number containing * and # is rejected with the invalid_number snackbar, and the field
        // stays empty.
        pickContact(activity, "*123#45678");
        assertEquals("", text(activity, R.id.te_phone_number).getText().toString());
        assertEquals(activity.getString(R.string.invalid_number), snackbar(activity));
    }

    /** Presses the contacts button without READ_CONTACTS and answers the request it starts. */
    private static void answerPermissionRequest(MainActivity activity, int answer) {
        click(activity, R.id.contact_list);
        // Robolectric records a permission request as a started activity whose extras list the
        // requested permission names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.READ_CONTACTS, names[0]);
        // The grant is applied before the result is delivered, so a permission check made while
        // handling the result already sees it.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // Delivers the answer in the same extras a real permission result carries, pairing each
        // name with its result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer}));
    }

    @Test public void contactsButtonAsksForThePermissionFirst() {
        MainActivity activity = start();
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        // A denial shows the cannot_get_contact toast and starts no contact pick.
        assertEquals(activity.getString(R.string.cannot_get_contact), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private static PopupWindow showQuickActions(Activity activity) {
        // Clicking the carrier label opens the quick-action popup.
        click(activity, R.id.unliminet);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    private static View quickItem(PopupWindow popup, int position, String title) {
        // Action items sit in order inside the tracks container; checking the title confirms the
        // position holds the expected item.
        View item = ((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(position);
        assertEquals(title, ((TextView) item.findViewById(R.id.title)).getText().toString());
        return item;
    }

    @Test public void quickActionsShareAddAndDismiss() {
        MainActivity activity = start();
        PopupWindow popup = showQuickActions(activity);
        // Share closes the popup and opens a chooser around ACTION_SEND, with the carrier link as
        // text and the label as subject.
        quickItem(popup, 0, "Share").performClick();
        assertFalse(popup.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.link_ais), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(text(activity, R.id.unliminet).getText().toString(),
                share.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());

        // When the carrier app is not installed, the second item reads Add and views the carrier
        // link.
        quickItem(showQuickActions(activity), 1, "Add").performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.link_ais), store.getDataString());

        popup = showQuickActions(activity);
        long now = SystemClock.uptimeMillis();
        // A touch outside the popup window dismisses it.
        popup.getContentView().getRootView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertFalse(popup.isShowing());
    }

    @Test public void quickActionsOpenTheInstalledCarrierApp() {
        // Installs a package named after the AIS carrier app and gives it a launcher activity, so
        // a launch intent for that package can be resolved.
        String app = context.getString(R.string.package_name_ais);
        PackageInfo info = new PackageInfo();
        info.packageName = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(app, app + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        MainActivity activity = start();
        // Once the app is installed, the second item reads Open instead of Add and launches that
        // app's launcher activity.
        quickItem(showQuickActions(activity), 1, "Open").performClick();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
