package com.evdalio.pics;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity as a launcher starts it under Robolectric, with the extras t, c and v
 * when they are given (-Dt=… -Dc=… -Dv=…); prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        JUnitCore.main(Start.class.getName());
    }

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String key : new String[]{"t", "c", "v"}) {
            String value = System.getProperty(key, "");
            if (!value.isEmpty()) {
                intent.putExtra(key, value);
            }
        }
        print(TestSupport.launch(intent).getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
