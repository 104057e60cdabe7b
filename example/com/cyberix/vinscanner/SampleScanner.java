/*
 * Builds the example screen in code: a preview area that stacks the SurfaceView under a
 * ViewFinder, with the scanned text and a torch toggle below it. The overridden hooks write each
 * scanned VIN and torch status into those views, and the toggle's clicks go to setTorch. SampleRun
 * finds the SurfaceView by its android.R.id.primary id, so the view must keep that id.
 */
package com.cyberix.vinscanner;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * The example app: the camera preview with the viewfinder over it, the scanned VIN and a torch toggle.
 */
public class SampleScanner extends Scanner {
	
	TextView vinText;
	ToggleButton torchToggle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.setId(android.R.id.primary);
		final ViewFinder viewFinder = new ViewFinder(this, null);
		viewFinder.setId(android.R.id.custom);
		
		final FrameLayout preview = new FrameLayout(this);
		preview.addView(surfaceView);
		preview.addView(viewFinder);
		
		vinText = new TextView(this);
		torchToggle = new ToggleButton(this);
		// The toggle starts disabled, and only onTorchStatusChanged enables it, once a status
		// other than TORCH_DISABLED arrives.
		torchToggle.setEnabled(false);
		torchToggle.setOnClickListener(view -> setTorch(torchToggle.isChecked()));
		
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 gives the preview all the height that the text and the
		// toggle leave over.
		layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(vinText);
		layout.addView(torchToggle);
		setContentView(layout);
	}
	
	@Override
	protected void onVinScanned(final String vin) {
		vinText.setText(vin);
	}
	
	@Override
	protected void onTorchStatusChanged(final int status) {
		torchToggle.setEnabled(status != TORCH_DISABLED);
		torchToggle.setChecked(status == TORCH_ON);
	}
}
