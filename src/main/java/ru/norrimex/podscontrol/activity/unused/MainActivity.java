/*
 * Builds a screen entirely in code: a heading, start and stop buttons, a "journal" label, and a
 * text view that collects timestamped log lines. Each button leads to startScan or stopScan. Each
 * of these only appends a line to the journal, and only when App.core() returns non-null.
 * onDestroy runs the same stop path, so closing the screen also writes the closing entry.
 */
package ru.norrimex.podscontrol.activity.unused;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.R;
import ru.norrimex.podscontrol.core.unused.PodsDataAnalyzer;

public class MainActivity extends AppCompatActivity {
    private PodsDataAnalyzer analyzer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(getButtonLayout());

        TextView textView = new TextView(this);
        textView.setText("Журнал:");
        textView.setPadding(10, 10, 10, 0);
        mainLayout.addView(textView);

        textView = new TextView(this);
        // addToJournal finds the journal view through this id. Without it, findViewById returns
        // null and log lines are silently dropped.
        textView.setId(R.id.journal_view);
        textView.setPadding(10, 5, 10, 0);
        mainLayout.addView(textView);

        setContentView(mainLayout);
    }

    @Override
    protected void onDestroy() {
        // When the screen is destroyed, this writes the closing journal line, provided the core is
        // available.
        stopScan();
        super.onDestroy();
    }

    private LinearLayout getButtonLayout() {
        TextView textView = new TextView(this);
        textView.setText("Запуск ble-анализатора");

        Button buttonStart = new Button(this);
        buttonStart.setText("Старт");
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        Button buttonStop = new Button(this);
        buttonStop.setText("Стоп");
        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScan();
            }
        });

        LinearLayout startStopButtonLayout = new LinearLayout(this);
        startStopButtonLayout.addView(buttonStart);
        startStopButtonLayout.addView(buttonStop);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(textView);
        mainLayout.addView(startStopButtonLayout);

        return mainLayout;
    }

    private void addToJournal(String message) {
        TextView textView = findViewById(R.id.journal_view);
        // The check guards calls made before setContentView has attached the layout.
        if (textView != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            String date = dateFormat.format(Calendar.getInstance().getTime());
            // The whole text is rebuilt on each call, and every entry starts with a newline. From
            // empty text, a message logged at 12:03:45 becomes an empty first line, then
            // "12:03:45: message".
            textView.setText(textView.getText() + "\n" + date + ": " + message);
        }
    }

    private void startScan() {
        // When App.core() returns null, nothing is logged and the press has no visible effect.
        if (App.core() != null) {
            addToJournal("Сканирование началось");
        }
    }

    private byte[] getData() {
        byte[] buf = new byte[27];
        buf[0] = 0x07;

        return buf;
    }

    private byte[] getDataMask() {
        byte[] mask = new byte[27];
        mask[0] = (byte) 0xFF;

        return mask;
    }

    private void stopScan() {
        if (App.core() != null) {
            addToJournal("Сканирование закончилось");
        }
    }
}
