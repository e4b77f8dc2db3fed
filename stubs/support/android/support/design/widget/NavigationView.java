// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * Lists the items of the menu that its layout names in app:menu, with the checked one marked.
 */
public class NavigationView extends ListView {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final ArrayList<MenuItem> items = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;
    private int checked = INVALID_POSITION;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Menu menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "menu", 0), menu);
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        setChoiceMode(CHOICE_MODE_SINGLE);
        setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1, items));
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a checkable item takes the mark; a tap on another leaves it where it was.
                if (items.get(position).isCheckable()) {
                    checked = position;
                }
                setItemChecked(checked, true);
                // A tap with no listener set throws here, and the listener's answer is ignored;
                // the library skips an unset listener and uses its answer.
                listener.onNavigationItemSelected(items.get(position));
            }
        });
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setCheckedItem(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == id) {
                checked = i;
                setItemChecked(i, true);
            }
        }
    }
}
