/*
 * Pipe tile image whose iStat chooses a base drawable family and a rotation. getBitmap builds the
 * still image from the resource "a" + (scene - 1) + family. flow(iOri) plays a one-shot 4-frame
 * animation from resources with the frame number appended, rotated or mirrored according to both
 * iStat and iOri. Transformed frames are cached in the arrData map of the hosting GameActivity, so
 * flow needs a GameActivity as its context.
 */
package cn.garrevio.game.plumber3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private int iStat;
	private Context mContext;
	public MyImageView(Context context) {
		super(context);		
	}
	public MyImageView(Context context, int iStat) {
		this(context);
		this.mContext = context;
		this.iStat = iStat;
		// Sets a minimum of 50 units scaled by SceneActivity.fDensity in each direction.
		this.setMinimumWidth((int)(50 * SceneActivity.fDensity));
		this.setMinimumHeight((int)(50 * SceneActivity.fDensity));
		this.setImageBitmap(getBitmap());
	}
	
	public void flow(int iOri) {	
		
		// Stops any earlier flow animation before the new drawable replaces it.
		clearAnimation();
		AnimationDrawable animationDrawable = new AnimationDrawable();
		animationDrawable.setOneShot(true);
		
		int iFlipX = 1, iFlipY = 1, iResId = 0;
		int iDegrees = 0;
		String sID = "";
		// Picks the frame family and a transform from iStat and iOri. For example, iStat 22 with
		// iOri 1 uses family "21" rotated 90 degrees, and any other iOri rotates it 180 degrees
		// and mirrors it horizontally. Cases 31 to 34 switch between families "311" and "312"
		// instead of only rotating. Unmatched iStat leaves the family empty.
		switch (iStat) {
		case 11:
			sID = "11";
			if (iOri == 8) {
				iDegrees = 180;
			}
			break;
		case 12:
			sID = "11";
			if (iOri == -1) {
				iDegrees = 270;
			} else {
				iDegrees = 90;
			}
			break;
		case 21:
			sID = "21";
			if (iOri == 1) {
				iDegrees = 270;
				iFlipX = -1;
			}
			break;
		case 22:
			sID = "21";
			if (iOri == 1) {
				iDegrees = 90;
			} else {
				iDegrees = 180;
				iFlipX = -1;
			}
			break;
		case 23:
			sID = "21";
			if (iOri == 8) {
				iDegrees = 180;
			} else {
				iDegrees = 270;
				iFlipY = -1;
			}
			break;
		case 24:
			sID = "21";
			if (iOri == -1) {
				iDegrees = 270;
			} else {
				iDegrees = 180;
				iFlipY = -1;
			}
			break;
		case 31:
			if (iOri == -1) {
				sID = "311";
			} else {
				if (iOri == -8) {
					sID = "312";
				} else {
					sID = "312";
					iFlipY = -1;
				}
			}
			break;
		case 32:
			if (iOri == -8) {
				sID = "311";
				iDegrees = 90;
			} else {
				if (iOri == -1) {
					sID = "312";
					iDegrees = 90;
					iFlipX = -1;
				} else {
					sID = "312";
					iDegrees = 90;
				}
			}
			break;
		case 33:
			if (iOri == -8) {
				sID = "312";
				iDegrees = 180;
				iFlipY = -1;
			} else {
				if (iOri == 1) {
					sID = "311";
					iDegrees = 180;
				} else {
					sID = "312";
					iDegrees = 180;
				}
			}
			break;
		case 34:
			if (iOri == 8) {
				sID = "311";
				iDegrees = 270;
			} else {
				if (iOri == -1) {
					sID = "312";
					iDegrees = 270;
				} else {
					sID = "312";
					iDegrees = 270;
					iFlipX = -1;
				}
			}
			break;
		case 41:
			sID = "41";
			if (iOri == 1) {
				iDegrees = 180;
			} else {
				if (iOri == 8) {
					iDegrees = 270;
				} else {
					if (iOri == -8) {
						iDegrees = 90;
					}
				}
			}
			break;
		case 51:
			sID = "51";	
			break;
		case 52:
			sID = "51";	
			iDegrees = 90;
			break;
		case 53:
			sID = "51";	
			iDegrees = 180;
			break;
		case 54:
			sID = "51";	
			iDegrees = 270;
			break;			
		default:
			break;
		}
		
		for (int i = 1; i < 5; i++) {
			// The cache key uses iStat and iOri rather than the family, because one family yields
			// different transformed frames. For example, scene 2, iStat 22, iOri -1 and frame 3
			// give "a122-13".
			String key = "a" + (((PlumberApp)getContext().getApplicationContext()).getiCurScene() - 1) + iStat + iOri + i;
			Bitmap bmp; 
			if (((GameActivity)mContext).arrData.containsKey(key)) {				
				bmp = ((GameActivity)mContext).arrData.get(key);
			} else {
				iResId = this.getResources().getIdentifier("a" + (((PlumberApp)getContext().getApplicationContext()).getiCurScene() - 1) + sID + i, "drawable", ((PlumberApp)getContext().getApplicationContext()).getPackageName());
				bmp = BitmapFactory.decodeResource(this.getResources(), iResId);
				// Frames needing no rotation or mirroring are cached as decoded.
				if (iFlipX != 1 || iFlipY != 1 || iDegrees != 0) {
					bmp = newBitmap(bmp, iDegrees, iFlipX, iFlipY);	
				}				
				((GameActivity)mContext).arrData.put(key, bmp);
			}
			// Each frame lasts 30 ms, so the whole flow takes about 120 ms and then stays on the
			// last frame.
			animationDrawable.addFrame(new BitmapDrawable(this.getResources(), bmp), 30);
		}
		setImageDrawable(animationDrawable);
		animationDrawable.start();
	}
	
	/**
	 * A null bitmap is returned as is. Otherwise the image is rotated about its centre, then
	 * mirrored on each axis given a -1 factor. Callers skip the call when nothing would change.
	 */
	private Bitmap newBitmap(Bitmap b, int degrees, int iFlipX, int iFlipY) {
	    if (b != null) {
	        Matrix m = new Matrix();            
	        // Rotation comes before mirroring, and both use the image centre, so a mirrored piece
	        // is flipped after being turned.
	        m.postRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);            
	       
	        m.postScale(iFlipX, iFlipY, (float) b.getWidth() / 2,  (float) b.getHeight() / 2);
	        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	    }        
	    return b;    
	}
	
	private Bitmap getBitmap() {
		Bitmap bmp = null;
		String sID = "";
		int iResId = 0;
		int iFlipX = 1, iFlipY = 1;
		int iDegrees = 0;
		
		// The still image only rotates in steps of 90 degrees. This switch never changes the flip
		// factors, so the check below depends on the angle alone.
		switch (iStat) {
		case 11:
			sID = "11";
			break;
		case 12:
			sID = "11";
			iDegrees = 90;
			break;
		case 21:
			sID = "21";			
			break;
		case 22:
			sID = "21";
			iDegrees = 90;				
			break;
		case 23:
			sID = "21";
			iDegrees = 180;			
			break;	
		case 24:
			sID = "21";
			iDegrees = 270;			
			break;	
		case 31:
			sID = "31";	
			break;
		case 32:
			sID = "31";
			iDegrees = 90;
			break;
		case 33:
			sID = "31";
			iDegrees = 180;			
			break;	
		case 34:
			sID = "31";
			iDegrees = 270;			
			break;
		case 41:
			sID = "41";			
			break;	
		case 51:
			sID = "51";			
			break;
		case 52:
			sID = "51";
			iDegrees = 90;
			break;
		case 53:
			sID = "51";
			iDegrees = 180;			
			break;	
		case 54:
			sID = "51";
			iDegrees = 270;			
			break;	
		default:			
			break;
		}
		iResId = this.getResources().getIdentifier("a" + (((PlumberApp)getContext().getApplicationContext()).getiCurScene() - 1) + sID, "drawable", ((PlumberApp)getContext().getApplicationContext()).getPackageName());
		if (iFlipX != 1 || iFlipY != 1 || iDegrees != 0) {
			bmp = newBitmap(BitmapFactory.decodeResource(this.getResources(), iResId), iDegrees, iFlipX, iFlipY);	
		} else {
			bmp = BitmapFactory.decodeResource(this.getResources(), iResId);
		}
		
		return bmp;		
	}
	
	/**
	 * Decoding again here also replaces any running flow animation with the still image.
	 */
	public void setiStat(int iStat) {
		this.iStat = iStat;
		this.setImageBitmap(getBitmap());
	}
	public int getiStat() {
		return this.iStat;
	}
}
