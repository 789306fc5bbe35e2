/*
 * Settings screen for three values that live in AnimationConfig: two switches and a folder
 * animation level. Clicking a switch's row flips the box relative to the stored value, and the
 * box's change listener does the write, so both row and box reach storage the same way. Clicking
 * the animation row steps the level through cycleAnimatorOption. applyAnimatorOption then updates
 * the label and the stored level together.
 */
package com.lorritec.launcher.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorritec.launcher.R;
import com.lorritec.launcher.activity.BaseActivity;
import com.lorritec.launcher.folder.AnimationConfig;

public class AdvancedActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private CheckBox recommendCheckBox;
    /**
     * Holds the value read in onCreate; later changes go straight to AnimationConfig and do not
     * update this field.
     */
    private boolean recommendEnabled = false;
    
    private CheckBox plusCheckBox;
    private boolean plusEnabled = false;

    private TextView animatorOptionText;
    private int animatorOption;
    
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings_activity);
        
        recommendEnabled = AnimationConfig.isPromoEnabled(AdvancedActivity.this);
        recommendCheckBox = (CheckBox) findViewById(R.id.checkbox_recommend);
    	recommendCheckBox.setChecked(recommendEnabled);
        // The listener is attached after setChecked, so restoring the saved state does not write
        // it back.
        recommendCheckBox.setOnCheckedChangeListener(AdvancedActivity.this);
        
        plusEnabled = AnimationConfig.isPlusEnabled(AdvancedActivity.this);
        plusCheckBox = (CheckBox) findViewById(R.id.checkbox_plus);
    	plusCheckBox.setChecked(plusEnabled);
        plusCheckBox.setOnCheckedChangeListener(AdvancedActivity.this);

        animatorOptionText = (TextView) findViewById(R.id.checkbox_folder_animator_option);
        // Passes the stored level through applyAnimatorOption, so opening the screen writes the
        // current level back to AnimationConfig once.
        applyAnimatorOption(AnimationConfig.getAnimationLevel(AdvancedActivity.this));
        
        findViewById(R.id.back).setOnClickListener(AdvancedActivity.this);
        findViewById(R.id.checkbox_recommend_layout).setOnClickListener(AdvancedActivity.this);
        findViewById(R.id.checkbox_plus_layout).setOnClickListener(AdvancedActivity.this);
        findViewById(R.id.checkbox_folder_animator_layout).setOnClickListener(AdvancedActivity.this);
    }

    
    private void applyAnimatorOption(final int value)
    {
		animatorOption = value;
		
		final String name = AnimationConfig.getAnimationLevelName(AdvancedActivity.this, animatorOption);
		animatorOptionText.setText(name);
		AnimationConfig.setAnimationLevel(AdvancedActivity.this, animatorOption, true);
    }
    
    
    @Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked) 
    {
		switch (button.getId()) 
		{
			case R.id.checkbox_recommend:
			{
				AnimationConfig.setPromoEnabled(AdvancedActivity.this, isChecked);
				
				break;
			}
			
			case R.id.checkbox_plus:
			{
				AnimationConfig.setPlusEnabled(AdvancedActivity.this, isChecked);
				
				break;
			}
		}
	}

    
    // Cycles the option 5 -> 10 -> 1 -> 5
    private int cycleAnimatorOption(final int value) 
    {
    	// Values outside the cycle fall into it: 0 or 3 give 5, 7 gives 10, and 12 gives 1.
    	return value >= 5 ? (value < 10 ? 10 : 1) : 5;
    }

    
    @Override
    public void onClick(final View v)
    {
    	switch (v.getId())
        {
			case R.id.checkbox_recommend_layout:
			{
				// Negating the stored value changes the box, and only that change reaches
				// onCheckedChanged, which persists it.
				recommendCheckBox.setChecked(!AnimationConfig.isPromoEnabled(AdvancedActivity.this));
				
				break;
			}
			
			case R.id.checkbox_plus_layout:
			{
				plusCheckBox.setChecked(!AnimationConfig.isPlusEnabled(AdvancedActivity.this));
				
				break;
			}
			
			case R.id.checkbox_folder_animator_layout:
			{
				// The new level is derived from the field, not from storage, so the field must
				// stay in step with what applyAnimatorOption last wrote.
				applyAnimatorOption(cycleAnimatorOption(animatorOption));
				
				break;
			}
			
			case R.id.back:
				finish();
				break;
		}
    }
}
