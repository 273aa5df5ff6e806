/*
 * Shows a store with a close button and eight purchase buttons, all handled by this dialog's own
 * onClick. Each purchase button builds a PayDialog from the stored context and handler, the buy
 * message code and three fixed numbers specific to that button, and the store itself stays open.
 * Close and the back key both just cancel the dialog without posting anything to the handler.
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

public class StoreDialog extends Dialog implements View.OnClickListener
{
    private Context context;
    /**
     * Not used directly here; it is handed to each PayDialog together with MSG_BUY_SOMETHING.
     */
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

    public StoreDialog(Context context)
    {
        super(context);
    }

    /**
     * Only this constructor stores the context and handler that the purchase buttons pass on to
     * PayDialog.
     */
    public StoreDialog(Context context, int theme, Handler handler)
    {
        super(context, theme);
        this.context = context;
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refresh_store);
        // The refresh_store layout must be set first so initViews can find buy1 to buy8 and the
        // close button.
        initViews();
    }

    private void initViews()
    {
    	close = (Button)findViewById(R.id.btn_store_close);
    	buy1 = (Button)findViewById(R.id.buy1);
    	buy2 = (Button)findViewById(R.id.buy2);
    	buy3 = (Button)findViewById(R.id.buy3);
    	buy4 = (Button)findViewById(R.id.buy4);
    	buy5 = (Button)findViewById(R.id.buy5);
    	buy6 = (Button)findViewById(R.id.buy6);
    	buy7 = (Button)findViewById(R.id.buy7);
    	buy8 = (Button)findViewById(R.id.buy8);
    	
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
		
		// Dispatch is by resource id, so each button's case must match the id it was looked up
		// with in initViews.
		switch (v.getId()) {
		case R.id.btn_store_close:
			this.cancel();
			break;
			
		case R.id.buy1:
			// The PayDialog is constructed and not kept; the arguments after the message code
			// differ for each button, e.g. buy1 passes 125003, 100 and 3.
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125003, 100, 3);
			break;

		case R.id.buy2:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125004,200, 4);
			break;
		case R.id.buy3:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125005,400, 5);
			break;
		case R.id.buy4:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125006,600, 6);
			break;
		case R.id.buy5:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125007,800, 7);
			break;
		case R.id.buy6:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125008,1000, 8);
			break;
		case R.id.buy7:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125009,1200, 9);
			break;
		case R.id.buy8:
			new PayDialog(context,mHandler ,MSG_BUY_SOMETHING,  125010,1800, 10);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Back closes the store without a message and returns true to consume the key; other keys go
	 * to Dialog.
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
