/*
 * Runs the top-up screen for one of three mobile providers, which the user picks from the options
 * menu. onCreate reads the stored provider id from the default shared preferences and applies that
 * provider's theme and title. It also wires the floating button to the fragment's submitRefill.
 * The menu tints each provider item, disables the one in use and mirrors the saveClipboard flag.
 * Picking another provider saves its id and restarts the activity so that onCreate applies the new
 * theme.
 */
package th.lanvifen.unliminet.topup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read again by both menu callbacks, so those callbacks rely on onCreate
     * having run first.
     */
    private SharedPreferences preferences;
    /**
     * Menu item id of the active provider, used both as the stored preference value and as the
     * switch key in onCreate and onCreateOptionsMenu.
     */
    private int actionProvider;

    /**
     * Colors the whole title by spanning it from 0 to its length, then returns the item so the
     * caller can enable or disable it.
     */
    private MenuItem styleMenuItem(Menu menu, int itemId, int titleResId, int colorResId) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(colorResId));
        SpannableString actionTitle = new SpannableString(getString(titleResId));
        actionTitle.setSpan(fcs, 0, actionTitle.length(), 0);
        MenuItem mi = menu.findItem(itemId);
        mi.setTitle(actionTitle);

        return mi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing stored yet, the first provider, action_ais, is used.
        actionProvider = preferences.getInt("actionProvider", R.id.action_ais);

        // The theme must be set before setContentView inflates the layout, or the views keep the
        // old theme. Any stored value other than the first two ids, including action_true, falls
        // to the third theme.
        switch (actionProvider) {
            case R.id.action_ais:
                setTheme(R.style.AisTheme);
                setTitle(R.string.action_ais);
                break;
            case R.id.action_dtac:
                setTheme(R.style.DtacTheme);
                setTitle(R.string.action_dtac);
                break;
            default:
                setTheme(R.style.TrueTheme);
                setTitle(R.string.action_true);
                break;
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The listener is attached only when the button is found; a click looks up the fragment by
        // id and asks it to submit.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment)).submitRefill();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem ais = styleMenuItem(menu,
                R.id.action_ais, R.string.action_ais, R.color.aisDark);
        MenuItem dtac = styleMenuItem(menu,
                R.id.action_dtac, R.string.action_dtac, R.color.dtacDark);
        MenuItem true_life = styleMenuItem(menu,
                R.id.action_true, R.string.action_true, R.color.truemoveDark);

        // Disables the item for the provider in use so it cannot be picked again. A stored id that
        // matches none of the three cases leaves all three items enabled.
        switch (actionProvider) {
            case R.id.action_ais:
                ais.setEnabled(false);
                dtac.setEnabled(true);
                true_life.setEnabled(true);
                break;
            case R.id.action_dtac:
                ais.setEnabled(true);
                dtac.setEnabled(false);
                true_life.setEnabled(true);
                break;
            case R.id.action_true:
                ais.setEnabled(true);
                dtac.setEnabled(true);
                true_life.setEnabled(false);
                break;
        }

        boolean saveClipboard = preferences.getBoolean("saveClipboard", true);
        menu.findItem(R.id.action_clipboard).setChecked(saveClipboard);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_ais:
            case R.id.action_dtac:
            case R.id.action_true:
                // The chosen item id is saved as the new provider. The activity then relaunches
                // its own intent so that onCreate runs again and applies the matching theme.
                preferences.edit().putInt("actionProvider", id)
                        .apply();

                Intent intent = getIntent();
                finish();
                startActivity(intent);
                break;
            case R.id.action_clipboard:
                // Flips the stored flag and the checkmark together, with the same default of true
                // used when the menu is built.
                boolean saveClipboard = preferences.getBoolean("saveClipboard", true);
                preferences.edit().putBoolean("saveClipboard", !saveClipboard)
                        .apply();

                item.setChecked(!saveClipboard);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
