/*
 * Shows the welcome layout. A "slide" boolean in the "slide" preferences records that the screen
 * has been shown. When the flag is already set, MainActivity starts in a cleared new task,
 * replacing this screen. Otherwise the flag is written, and the start button opens MainActivity
 * and finishes this activity.
 */
package com.lorvoro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

//開場頁面
public class WelcomeActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        SharedPreferences settings = getSharedPreferences("slide", MODE_PRIVATE);
        if (settings.getBoolean("slide", false)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            SharedPreferences.Editor editor = getSharedPreferences("slide", MODE_PRIVATE).edit();
            editor.putBoolean("slide", true);
            // commit writes synchronously, so the flag is stored before onCreate returns.
            editor.commit();
        }

    }

    //按下開始按鈕
    public void btnStart_click(View view){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();  //結束WelcomeActivity
    }
}
