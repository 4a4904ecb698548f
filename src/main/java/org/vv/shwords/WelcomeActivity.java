/*
 * Builds the launcher from the sections of the word data. The section ids and titles are copied
 * into two parallel lists in the map's order. The titles feed a plain list view, and a tap sends
 * the matching title and id to ContentActivity. The options menu opens the quiz, the more-apps
 * list or the settings.
 */
package org.vv.shwords;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher: lists the word sections by title and opens one in ContentActivity; its menu leads
 * to the quiz, the more-apps list and the settings.
 */
public class WelcomeActivity extends AppCompatActivity {
    ListView lvSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Map<String, String> sections = new XmlLoader().readSections();
        // keySet and values of one map iterate in matching order, so index i of ids and titles
        // belongs to the same section; readSections returns a LinkedHashMap, so that order is file
        // order.
        List<String> ids = new ArrayList<>(sections.keySet());
        List<String> titles = new ArrayList<>(sections.values());

        lvSections = findViewById(R.id.lv_sections);
        lvSections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // position indexes both lists because the adapter holds titles in that same order; "title"
        // and "id" are the extras ContentActivityTest also builds its intent with.
        lvSections.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ContentActivity.class);
            intent.putExtra("title", titles.get(position));
            intent.putExtra("id", ids.get(position));
            startActivity(intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.welcome, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_exam) {
            startActivity(new Intent(this, ExamDifficultyActivity.class));
        } else if (id == R.id.action_more) {
            startActivity(new Intent(this, MyAppActivity.class));
        } else if (id == R.id.action_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
        // The result comes from the superclass even for the three items handled above.
        return super.onOptionsItemSelected(item);
    }
}
