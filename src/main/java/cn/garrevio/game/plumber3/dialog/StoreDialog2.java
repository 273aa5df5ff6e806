/*
 * Shows a second store from the pause_store layout with a close button and eight purchase buttons,
 * ids buy11 to buy18. Its flow matches StoreDialog, but each button passes its own fixed numbers
 * to PayDialog. Close also posts the continue code (200002), the same code PauseDialog2 sends for
 * continue. The back key cancels without posting it.
 */
package cn.garrevio.game.plumber3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.garrevio.game.plumber3.R;
import cn.garrevio.game.plumber3.pay.PayDialog;

public class StoreDialog2 extends Dialog implements View.OnClickListener
{
    private Context context;
    private Handler mHandler;
    
    private Button close;
    private Button buy1;
    private Button buy2;
    private Button buy3;
    private Button buy4;
    private Button buy5;
    private Button buy6;
    private Button buy7;
    private Button buy8;

    //按钮ID
    //继续按钮 
    private final int TAG_BTN_CONTINUE = 200002;
    
    //购买
    private final int MSG_BUY_SOMETHING = 100001; 

    public StoreDialog2(Context context)
    {
        super(context);
    }

    public StoreDialog2(Context context, int theme, Handler handler)
    {
        super(context, theme);
        this.context = context;
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses a different layout from StoreDialog, so the purchase buttons have their own ids.
        setContentView(R.layout.pause_store);
        initViews();
    }

    private void initViews()
    {
    	close = (Button)findViewById(R.id.btn_store_close);
    	// The fields keep the buy1 to buy8 names but are bound to ids buy11 to buy18, which are
    	// the ids onClick switches on.
    	buy1 = (Button)findViewById(R.id.buy11);
    	buy2 = (Button)findViewById(R.id.buy12);
    	buy3 = (Button)findViewById(R.id.buy13);
    	buy4 = (Button)findViewById(R.id.buy14);
    	buy5 = (Button)findViewById(R.id.buy15);
    	buy6 = (Button)findViewById(R.id.buy16);
    	buy7 = (Button)findViewById(R.id.buy17);
    	buy8 = (Button)findViewById(R.id.buy18);
    	
    	close.setOnClickListener(this);
    	buy1.setOnClickListener(this);
    	buy2.setOnClickListener(this);
    	buy3.setOnClickListener(this);
    	buy4.setOnClickListener(this);
    	buy5.setOnClickListener(this);
    	buy6.setOnClickListener(this);
    	buy7.setOnClickListener(this);
    	buy8.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		
		// Each case must name the same ids used in initViews, or that button's click lands in
		// default and does nothing.
		switch (v.getId()) {
		case R.id.btn_store_close:
			this.cancel();
			// The dialog is cancelled first, then the continue code is posted, so the handler
			// hears about the close after this dialog has been dismissed.
			mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
			break;
			
		case R.id.buy11:
			// As in StoreDialog, a PayDialog is constructed per press with the buy message code;
			// buy11 passes 125011, 100 and 11, and the later buttons follow the same pattern with
			// their own numbers.
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125011, 100, 11);
			break;

		case R.id.buy12:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125012,200, 12);
			break;
		case R.id.buy13:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125013,400, 13);
			break;
		case R.id.buy14:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125014,600, 14);
			break;
		case R.id.buy15:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125015,800, 15);
			break;
		case R.id.buy16:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125016,1000, 16);
			break;
		case R.id.buy17:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125017,1200, 17);
			break;
		case R.id.buy18:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125018,1800, 18);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Unlike the close button, back only cancels and sends no continue message; it returns true to
	 * consume the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isReturn = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			isReturn = true;
			cancel();
		}
		else
		{
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}

}
