/*
 * Position picker with horizontal, vertical and animation spinners plus a random checkbox. One
 * listener records each spinner's selected index and label, and the animation spinner is enabled
 * only while random is checked or either position index equals 3. The checkbox also turns the
 * position spinners off. Callers set starting values through the setters and read the result
 * through the index getters.
 */
package com.galverix.glance;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

public class PositionView extends RelativeLayout implements AdapterView.OnItemSelectedListener{

	Spinner horizontalSpinner;
	Spinner verticalSpinner;
	Spinner animationSpinner;
	LinearLayout controlsLayout;
	
	/**
	 * Indexes start at 0, 0 and 3 and change only through selection callbacks or the setters.
	 */
	private int horizontalIndex = 0;
	private int verticalIndex = 0;
	private int animationIndex = 3;
	
	/**
	 * Labels stay empty until the matching spinner reports a selection; the setters do not fill
	 * them.
	 */
	public String horizontalValue = "";
    public String verticalValue = "";
    public String animationValue = "";
    
	private CheckBox randomCheck;

	public PositionView(Context context){
		super(context);
		
		initView(context);
	}
	
	private void initView(Context context){
		inflate(context, R.layout.layout_position_settings, this);
		
		horizontalSpinner = (Spinner) findViewById(R.id.spinnerHorizontal);
		verticalSpinner = (Spinner) findViewById(R.id.spinnerVertical);
		animationSpinner = (Spinner) findViewById(R.id.spinnerAnimation);
		randomCheck = (CheckBox) findViewById(R.id.randomCheck);
		controlsLayout = (LinearLayout) findViewById(R.id.controllayout);
				
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( context,
                R.array.horizontal_position_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        horizontalSpinner.setAdapter(adapter);
        horizontalSpinner.setSelection(horizontalIndex);
        horizontalSpinner.setOnItemSelectedListener(this);

        // The first branch is overridden by the second check, so the net rule for the animation
        // spinner is the same one the selection listener applies: random checked or either index
        // 3.
        randomCheck.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				CheckBox ck = (CheckBox) v;
				if(ck.isChecked()){
					animationSpinner.setEnabled(true);
					horizontalSpinner.setEnabled(false);
					verticalSpinner.setEnabled(false);
				}else{
					animationSpinner.setEnabled(false);
					horizontalSpinner.setEnabled(true);
					verticalSpinner.setEnabled(true);
				}
				
				if(horizontalIndex == 3 || verticalIndex == 3 || randomCheck.isChecked()) {
					animationSpinner.setEnabled(true);
				} else {
					animationSpinner.setEnabled(false);
				}
				
			}
        	
        });
        
        adapter = ArrayAdapter.createFromResource( context,
                R.array.vertical_position_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        verticalSpinner.setAdapter(adapter);
        verticalSpinner.setSelection(verticalIndex);
        verticalSpinner.setOnItemSelectedListener(this);


        adapter = ArrayAdapter.createFromResource( context,
                R.array.animation_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        animationSpinner.setAdapter(adapter);
        animationSpinner.setSelection(animationIndex);
        animationSpinner.setOnItemSelectedListener(this);
	}
	
	public boolean isRandomChecked(){
		return randomCheck.isChecked();
	}
	
	public void hideControls(){
		randomCheck.setVisibility(View.GONE);
		controlsLayout.setVisibility(View.GONE);
	}
	
	public int getAnimationSelected(){
		return animationIndex;
	}
	
	public int getHorizontalSelected(){
		return horizontalIndex;
	}
	
	public int getVerticalSelected(){
		return verticalIndex;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// All three spinners share this listener, so the parent's id decides which index and label
		// to update.
		if (parent.getId() == R.id.spinnerHorizontal){
			horizontalIndex = position;
			horizontalValue = parent.getItemAtPosition(position).toString();
			// Example: horizontal 3 with random off enables the animation spinner; changing it to
			// 1 with vertical 0 disables it again.
			if(horizontalIndex == 3 || verticalIndex == 3 || randomCheck.isChecked()) {
				animationSpinner.setEnabled(true);
			} else {
				animationSpinner.setEnabled(false);
			}
			
		}else if(parent.getId() == R.id.spinnerVertical){
			verticalIndex = position;
			verticalValue = parent.getItemAtPosition(position).toString();
			
			if(horizontalIndex == 3 || verticalIndex == 3 || randomCheck.isChecked()) {
				animationSpinner.setEnabled(true);
			} else {
				animationSpinner.setEnabled(false);
			}
		}
		else if (parent.getId() == R.id.spinnerAnimation){
			animationIndex = position;
			animationValue = parent.getItemAtPosition(position).toString();
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	
	/**
	 * The index is stored directly so getters return the new value at once, whatever the spinner's
	 * callback does.
	 */
	public void setAnimationOption(int val){
		animationSpinner.setSelection(val);
		animationIndex = val;
	}
	
	public void setHorizontalSelected(int val){
		horizontalSpinner.setSelection(val);
		horizontalIndex = val;
	}
	
	/**
	 * setChecked does not fire the click listener, so the animation spinner's enabled state is not
	 * updated here.
	 */
	public void setRandomOption(boolean val){
        randomCheck.setChecked(val);
        horizontalSpinner.setEnabled(!val);
		verticalSpinner.setEnabled(!val);
    }


	/**
	 * Like the other setters, this leaves verticalValue and the animation spinner's enabled state
	 * to the selection callback.
	 */
	public void setVerticalSelected(int val){
			verticalSpinner.setSelection(val);
			verticalIndex = val;		
	}
}
