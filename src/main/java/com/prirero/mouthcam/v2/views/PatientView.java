/*
 * Displays one person as an avatar, a name and a relationship line, or an "Add User" tile when no
 * person is given. Each constructor stores the context and person before initUI runs. initUI
 * inflates the layout, finds the child views and calls loadData, which reads person to choose
 * between the two layouts. The person is fixed at construction; nothing shown reloads it later.
 */
package com.prirero.mouthcam.v2.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.prirero.mouthcam.R;
import com.prirero.mouthcam.Utils;
import com.prirero.mouthcam.db.Person;

public class PatientView extends LinearLayout {

    Context mContext;
    CardView card;
    ImageView image;
    TextView tv_name, tv_relationship;
    /**
     * Null selects the add-new tile in loadData.
     */
    Person person;

    public PatientView(Context context, Person person) {
        this(context, null, person);
    }

    public PatientView(Context context, AttributeSet attrs, Person person) {
        this(context, attrs, 0, person);
    }

    public PatientView(Context context, AttributeSet attrs, int defStyleAttr, Person person) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        this.person = person;

        initUI();
    }

    /**
     * This constructor never assigns person, so it always produces the add-new tile.
     */
    public PatientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initUI();
    }

    void initUI() {
        // Inflates into this LinearLayout, so the findViewById calls below search its own
        // children.
        inflate(mContext, R.layout.view_patient_profile, this);

        card = findViewById(R.id.card);
        image = findViewById(R.id.image);
        tv_name = findViewById(R.id.tv_name);
        tv_relationship = findViewById(R.id.tv_relationship);

        loadData();
    }

    void loadData() {
        if (person == null) {
            // Without a person the tile shows a fixed label and the add icon, and hides the
            // relationship line.
            tv_name.setText("Add User");
            tv_relationship.setVisibility(View.GONE);
            image.setImageDrawable(mContext.getDrawable(R.drawable.ic_add_new_user));
        } else {
            tv_name.setText(person.getName());
            tv_relationship.setText(person.getRelationship_type());
            // Made visible explicitly because the null branch is the only other place that sets
            // it.
            tv_relationship.setVisibility(View.VISIBLE);


            // Builds a round badge from the upper-cased initial returned by Utils.getNameInitial,
            // in blue on a pale background, at font size 80.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .bold()
                    .fontSize(80)
                    .textColor(Color.parseColor("#2757C3"))
                    .endConfig()
                    .buildRound(Utils.getNameInitial(person.getName()).toUpperCase(), Color.parseColor("#E9F1FF"));

            // The badge is the placeholder shown while Glide loads image_url into the image view.
            Glide.with(mContext).load(person.getImage_url()).placeholder(drawable).into(image);
        }
    }
}
