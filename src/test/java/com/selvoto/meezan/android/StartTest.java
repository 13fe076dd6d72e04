package com.selvoto.meezan.android;

import com.selvoto.meezan.android.activities.MainActivity;
import com.selvoto.meezan.android.utilities.SharedPreferenceManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    @Test
    public void signInShowsTheShopsReport() {
        MainActivity main = startSignedIn().get();
        assertEquals("Green Corner Store", main.getSupportActionBar().getTitle());
        assertEquals("INR", SharedPreferenceManager.getInstance(main).getUserCurrency());
    }
}
