/*
 * Opens a full-screen camera scanner that reads only QR codes and returns the first accepted
 * decode to the caller as an activity result with "format" and "text" extras. create builds the
 * scanner view and compiles any "regexs" string-array extra into patterns. resume registers this
 * activity as the view's result handler and starts the camera, and pause stops it. handleResult
 * accepts a code when no patterns were given or when any pattern matches the whole text, and
 * otherwise keeps the preview running for the next scan.
 */
package com.lanravex.android.emergency.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * QR Code 등의 인식을 위한 Activity 
 */
public class BarCodeScannerActivity extends BaseActivity 
	implements ZXingScannerView.ResultHandler {
	
	private ZXingScannerView scanner;
	
	private String  requiredText;
	/**
	 * Null when the launching intent has no "regexs" extra, which makes handleResult accept every
	 * decoded text.
	 */
	private Pattern[] patterns;
	
	/**
	 * Sets RESULT_OK with the barcode format and decoded text as extras, then finishes so the
	 * caller receives them.
	 */
	private void returnResult(BarcodeFormat format, String text) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("format", format);
		resultIntent.putExtra("text", text);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		
	}
	
	@Override
	protected void activityResult(int requestCode, int resultCode, Intent intent) {
		
	}
	@Override
	protected void begin() {
		
	}
	@Override
	protected void create() {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QR_CODE);

		scanner = new ZXingScannerView(this);
		scanner.setFormats(formats);
		scanner.setAutoFocus(true);
		setContentView(scanner);
		
		 
		String[] regexs = getIntent().getStringArrayExtra("regexs");
		if (regexs != null) {
			patterns = new Pattern[regexs.length];
			
			// Each expression is compiled once here, so an invalid expression throws
			// PatternSyntaxException during create.
			for (int i=0; i<regexs.length; i++)
				patterns[i] = Pattern.compile(regexs[i]);
			
		}
		
	}
	@Override
	public void destroy() {
		
	}
	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		
	}
	
	@Override
	protected void handleMessage(Message message) {
		
	}
	
	@Override
	public void handleResult(Result result) {
		log.debug("detected >> text = " + result.getText() + " format=" + result.getBarcodeFormat());

		// 패턴 처리가 있을 경우 매칭 오퍼레이션 호출
		if (patterns != null) {
			if (patterns != null) {
				for (Pattern p : patterns) {
					// matches() needs the whole text to fit, so the pattern "\\d+" accepts "123"
					// but not "A123".
					if (p.matcher(result.getText()).matches()) {
						returnResult(result.getBarcodeFormat(), result.getText());
						return;
					}
				}
			}
		} else { 
			returnResult(result.getBarcodeFormat(), result.getText());
		}
		
		// Runs after a rejected decode and also after the no-pattern return. It resumes the
		// scanner preview so another code can be decoded.
		scanner.resumeCameraPreview(this);
	}
	@Override
	protected void pause() {
		scanner.stopCamera();
	}
	
	@Override
	protected void register() {
		
	}
	
	@Override
	protected void resume() {
		scanner.setResultHandler(this);
		scanner.startCamera();
	}
	
	@Override
	protected void updateUi() {
		String title = getIntent().getStringExtra("title");
		if (title != null)
			setTitle(title);
	}
}
