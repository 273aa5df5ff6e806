/*
 * Shows the pause menu and turns each button press into an empty message on the handler given to
 * the constructor. onCreate inflates the layout and wires four buttons through one shared
 * listener, which tells them apart by the integer tag set on each button. Those same integers are
 * the message codes sent, so the receiver can tell continue, restart and music apart. Help stays
 * local and opens a second dialog. The back key is handled like continue. Restart is sent only
 * when the TIME flag in the "pay" preferences is set.
 */
package cn.garrevio.game.plumber3.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.garrevio.game.plumber3.R;
import cn.garrevio.game.plumber3.SoundPlayer;

/**
 * 暂停对话框
 */
public class PauseDialog2 extends Dialog
{
    /**
     * Kept for building the help dialog, reading preferences and initialising SoundPlayer.
     */
    private Context context;

    /**
     * Receives the tag codes as message what values; the click handlers and onKeyDown call it
     * without a null check.
     */
    private Handler mHandler;

    //按钮ID
    //音乐按钮 
    private final int TAG_BTN_MUSIC = 10004;

    //继续按钮 
    private final int TAG_BTN_CONTINUE = 200002;

    //重新开始按钮 
    private final int TAG_BTN_RESTART = 200003;

    // 帮助
    private final int TAG_BTN_HELP = 200004;

    public final static int STATE_MOUSE_RUNNING = 3;

    public final static int STATE_RUNNING = 5;

    public PauseDialog2(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Only this constructor stores the handler that the buttons and back key send to.
     */
    public PauseDialog2(Context context, int theme, Handler handler)
    {
        super(context, theme);
        this.context = context;
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView, because initView looks up every button
        // with findViewById.
        setContentView(R.layout.dialog_pause);
        initView();
        SoundPlayer.init(context);

        //读取支付记录中的TIME标志
        SharedPreferences sp1 = context.getSharedPreferences("pay", 0);
        // With no stored TIME entry this defaults to true, so restart messages are sent unless the
        // flag was saved as false.
        hasTime = sp1.getBoolean("TIME", true);

    }

    /**是否开启音乐 */
    private boolean bPlaySound;

    private Button btnMuButton;

    /**
     * One listener serves all four buttons. It relies on initView giving each of them an Integer
     * tag.
     */
    private View.OnClickListener mClick = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            // Unboxing the tag assumes every view using this listener has an Integer tag; a view
            // with no tag would fail here.
            switch ((Integer) v.getTag())
            {
                case TAG_BTN_MUSIC:
                    // Flips the local flag, passes it to SoundPlayer, swaps the button background
                    // to match, then reports the change with code 10004.
                    bPlaySound = !bPlaySound;
                    SoundPlayer.setMusicSt(bPlaySound);
                    if (bPlaySound)
                    {
                        btnMuButton.setBackgroundResource(R.drawable.btn_music_open_bg);
                    }
                    else
                    {
                        btnMuButton.setBackgroundResource(R.drawable.btn_music_close_bg);

                    }

                    mHandler.sendEmptyMessage(TAG_BTN_MUSIC);
                    break;

                case TAG_BTN_CONTINUE:
                    // The message is posted before cancel, so the receiver gets it even though the
                    // dialog closes right after.
                    mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
                    cancel();
                    break;
                case TAG_BTN_RESTART:
                    // The dialog closes either way; with hasTime false, restart just dismisses the
                    // menu and sends nothing.
                    if (hasTime)
                    {
                        mHandler.sendEmptyMessage(TAG_BTN_RESTART);
                    }
                    cancel();
                    break;
                case TAG_BTN_HELP:
                    // A new help dialog is built on every press, reusing the about layout with
                    // both title views set to the help text.
                    final Dialog dialog = new Dialog(context, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_about);
                    TextView tvDialogTitle = (TextView) dialog.findViewById(R.id.tv_dialog_title);
                    tvDialogTitle.setText("帮助");
                    TextView tvDialogTitle1 = (TextView) dialog.findViewById(R.id.tv_dialog_title_1);
                    
                    tvDialogTitle1.setText("帮助");
                    // Only the first title's paint is switched to a 5-pixel stroke, so it draws
                    // differently from the second title that holds the same text.
                    Paint paint = tvDialogTitle.getPaint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5);
                    TextView tvDialogContent = (TextView) dialog.findViewById(R.id.tv_dialog_content);
                    tvDialogContent.setText(context.getString(R.string.helpContent));
                    Button btnClose = (Button) dialog.findViewById(R.id.btn_dialog_close);

                    btnClose.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            if (dialog != null && dialog.isShowing())
                            {
                                dialog.cancel();
                            }
                        }
                    });

                    if (dialog != null && !dialog.isShowing())
                    {
                        dialog.show();
                    }
                    break;
            }
        }
    };

    private boolean hasTime;

    private void initView()
    {
        // The music state is read from SoundPlayer so the button background matches the current
        // setting when the dialog opens.
        bPlaySound = SoundPlayer.isMusicSt();

        Button btn_continue = (Button)findViewById(R.id.btn_continue);
        btn_continue.setOnClickListener(mClick);
        btn_continue.setTag(TAG_BTN_CONTINUE);

        Button btnRestart = (Button)findViewById(R.id.btn_gamerestart);
        btnRestart.setOnClickListener(mClick);
        btnRestart.setTag(TAG_BTN_RESTART);

        btnMuButton = (Button)findViewById(R.id.btn_gamemusic);
        btnMuButton.setOnClickListener(mClick);
        btnMuButton.setTag(TAG_BTN_MUSIC);
        if (bPlaySound)
        {
            btnMuButton.setBackgroundResource(R.drawable.btn_music_open_bg);
        }
        else
        {
            btnMuButton.setBackgroundResource(R.drawable.btn_music_close_bg);

        }

        Button btn_gamehelp = (Button)findViewById(R.id.btn_gamehelp);
        btn_gamehelp.setOnClickListener(mClick);
        btn_gamehelp.setTag(TAG_BTN_HELP);
    }

    /**
     * Back sends the continue code and cancels, the same as tapping continue, and returns true so
     * the key goes no further; other keys fall through to Dialog.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isReturn = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            isReturn = true;
            mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);
            cancel();
        }
        else
        {
            isReturn = super.onKeyDown(keyCode, event);
        }
        return isReturn;
    }
}
