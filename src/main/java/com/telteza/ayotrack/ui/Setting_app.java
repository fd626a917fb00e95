/*
 * Settings screen for the refresh interval and the map icon choice, both stored through
 * Spreferences. onCreate shows the saved values, and tapping either one opens a dialog that checks
 * or picks a new value, saves it and updates the shown label or image at once. cekIcon turns the
 * stored letter into a drawable and has to run before the icon image is set.
 */
package com.telteza.ayotrack.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telteza.ayotrack.R;
import com.telteza.ayotrack.utils.Spreferences;

public class Setting_app extends AppCompatActivity {
    Toolbar mToolbar;
    TextView tTitle,tTime;
    Button bRefresh,bBack;
    ImageView imgIcon;
    /**
     * Drawable resource id chosen by cekIcon from the saved icon letter.
     */
    int iconMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app);
        mToolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        tTitle=(TextView)mToolbar.findViewById(R.id.title);
        tTitle.setText(R.string.setting);
        bRefresh=(Button)mToolbar.findViewById(R.id.btnRefresh);
        // INVISIBLE hides the refresh button but keeps its space in the toolbar layout.
        bRefresh.setVisibility(View.INVISIBLE);
        bBack=(Button)mToolbar.findViewById(R.id.back);
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the setImageResource call below, which reads iconMap.
        cekIcon();

        tTime=(TextView)findViewById(R.id.time);
        imgIcon=(ImageView)findViewById(R.id.icon);
        imgIcon.setImageResource(iconMap);
        // The stored interval is shown with an "s" suffix, so "30" displays as "30s".
        tTime.setText(Spreferences.loadString(getApplicationContext(),"TIME_INTERVAL","TIME")+"s");

        tTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTime();
            }
        });
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetIcon();
            }
        });
    }

    /**
     * Asks for a new interval in seconds; the dialog stays open until a valid value is saved or
     * the user cancels.
     */
    private void SetTime(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_time);
        dialog.setCancelable(true);
        Button ok=(Button)dialog.findViewById(R.id.ok);
        Button cancel=(Button)dialog.findViewById(R.id.cancel);
        final EditText time=(EditText)dialog.findViewById(R.id.time);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ts=time.getText().toString();
                int ti;
                try {
                    // Empty or non-numeric input becomes 0, so the check below rejects it like any
                    // small value.
                    ti=Integer.parseInt(ts);
                } catch (NumberFormatException e) {
                    ti=0;
                }
                // Values below 10 are rejected and 10 itself is accepted; "5" shows the Toast,
                // while "30" is saved.
                if(ti<10){
                    Toast.makeText(getApplicationContext(),"Please insert > 10s",Toast.LENGTH_SHORT).show();
                }else {
                    // The text is saved as typed rather than as the parsed int, so "030" is stored
                    // and shown as "030".
                    Spreferences.saveString(getApplicationContext(), "TIME_INTERVAL", "TIME", ts);
                    tTime.setText(ts + "s");
                    Log.i("Saved Time", ts);
                    dialog.dismiss();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Offers three icons; each choice stores the letter a, b or c under ICONL/ICON and shows the
     * matching drawable, the same mapping cekIcon reads back.
     */
    private void SetIcon(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_icon);
        dialog.setCancelable(true);
        LinearLayout linear_a=(LinearLayout)dialog.findViewById(R.id.icon_a);
        LinearLayout linear_b=(LinearLayout)dialog.findViewById(R.id.icon_b);
        LinearLayout linear_c=(LinearLayout)dialog.findViewById(R.id.icon_c);
        linear_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spreferences.saveString(getApplicationContext(),"ICONL","ICON","a");
                imgIcon.setImageResource(R.drawable.ic_marker);
                dialog.dismiss();
            }
        });
        linear_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spreferences.saveString(getApplicationContext(),"ICONL","ICON","b");
                imgIcon.setImageResource(R.drawable.ic_map_b);
                dialog.dismiss();
            }
        });
        linear_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spreferences.saveString(getApplicationContext(),"ICONL","ICON","c");
                imgIcon.setImageResource(R.drawable.ic_map_c);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Maps the stored letter back to its drawable; any other value falls back to ic_marker, the
     * same drawable as "a".
     */
    private void cekIcon(){
        String icon=Spreferences.loadString(getApplicationContext(),"ICONL","ICON");
        if(icon.equals("a")){
            iconMap=R.drawable.ic_marker;
        }else if(icon.equals("b")){
            iconMap=R.drawable.ic_map_b;
        }else if(icon.equals("c")){
            iconMap=R.drawable.ic_map_c;
        }else{
            iconMap=R.drawable.ic_marker;
        }
    }
}
