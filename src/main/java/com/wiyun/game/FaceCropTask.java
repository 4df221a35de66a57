/*
 * Places crop highlights on a CropImage screen, with a box around each detected face or a centred
 * box when no face is found. run scales the bitmap down to at most 256 pixels wide for the face
 * detector, then inverts scale so detector coordinates map back onto the full bitmap. View changes
 * are posted to the screen's handler, and a single resulting highlight gets focus.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.widget.Toast;

import com.wiyun.game.crop.HighlightView;

class FaceCropTask implements Runnable {
	final CropImage cropImage;
	/**
	 * Number of faces found, at most the length of faces; stays 0 when detection is off or the
	 * bitmap is null.
	 */
	int faceCount;
	Matrix imageMatrix;
	/**
	 * Shrink factor while the detector bitmap is made, then its inverse; a 1024-wide image gives
	 * 0.25, then 4.
	 */
	float scale = 1;
	FaceDetector.Face[] faces = new FaceDetector.Face[3];
	
	FaceCropTask(CropImage cropImage) {
		this.cropImage = cropImage;
	}
	
	private void highlightCenterCrop() {
		HighlightView highlightView = new HighlightView(cropImage.cropView);

        int width = cropImage.bitmap.getWidth();
        int height = cropImage.bitmap.getHeight();

        Rect imageRect = new Rect(0, 0, width, height);

        // make the default size about 4/5 of the width or height
        int cropWidth = Math.min(width, height) * 4 / 5;
        int cropHeight = cropWidth;

        if (cropImage.aspectX != 0 && cropImage.aspectY != 0) {
            if (cropImage.aspectX > cropImage.aspectY) {
                cropHeight = cropWidth * cropImage.aspectY / cropImage.aspectX;
            } else {
                cropWidth = cropHeight * cropImage.aspectX / cropImage.aspectY;
            }
        }

        int x = (width - cropWidth) / 2;
        int y = (height - cropHeight) / 2;

        RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
        boolean maintainAspectRatio = cropImage.aspectX != 0 && cropImage.aspectY != 0;
        highlightView.setup(imageMatrix, imageRect, cropRect, cropImage.circleCrop, maintainAspectRatio);
        cropImage.cropView.addHighlightView(highlightView);
    }

	private void highlightFace(FaceDetector.Face f) {
		PointF midPoint = new PointF();
		// Half-side of the face box is twice the scaled eye distance, so the box is four eye
		// distances wide.
		int r = ((int) (f.eyesDistance() * scale)) * 2;
		f.getMidPoint(midPoint);
		midPoint.x *= scale;
		midPoint.y *= scale;

		int midX = (int) midPoint.x;
		int midY = (int) midPoint.y;

		HighlightView hv = new HighlightView(cropImage.cropView);

		int width = cropImage.bitmap.getWidth();
		int height = cropImage.bitmap.getHeight();

		Rect imageRect = new Rect(0, 0, width, height);

		RectF faceRect = new RectF(midX, midY, midX, midY);
		faceRect.inset(-r, -r);
		// Each inset shrinks both sides by the overflow, keeping the centre; a box from -20 to 80
		// becomes 0 to 60.
		if (faceRect.left < 0) {
			faceRect.inset(-faceRect.left, -faceRect.left);
		}

		if (faceRect.top < 0) {
			faceRect.inset(-faceRect.top, -faceRect.top);
		}

		if (faceRect.right > imageRect.right) {
			faceRect.inset(faceRect.right - imageRect.right, faceRect.right - imageRect.right);
		}

		if (faceRect.bottom > imageRect.bottom) {
			faceRect.inset(faceRect.bottom - imageRect.bottom, faceRect.bottom - imageRect.bottom);
		}

		hv.setup(imageMatrix, imageRect, faceRect, cropImage.circleCrop,
				cropImage.aspectX != 0 && cropImage.aspectY != 0);
		cropImage.cropView.addHighlightView(hv);
	}

	private Bitmap createScaledBitmap() {
		if (cropImage.bitmap == null) return null;

		// Bitmaps 256 pixels wide or narrower keep scale 1.
		if (cropImage.bitmap.getWidth() > 256) {
			scale = 256.0F / cropImage.bitmap.getWidth();
		}

		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		return Bitmap.createBitmap(cropImage.bitmap, 0, 0, cropImage.bitmap.getWidth(),
				cropImage.bitmap.getHeight(), matrix, true);
	}
	
	@Override
	public void run() {
		imageMatrix = cropImage.cropView.getImageMatrix();

		Bitmap faceBitmap = createScaledBitmap();

		scale = 1.0F / scale;

		if (faceBitmap != null && cropImage.faceDetection) {
			FaceDetector detector = new FaceDetector(faceBitmap.getWidth(), faceBitmap.getHeight(),
					faces.length);
			faceCount = detector.findFaces(faceBitmap, faces);
		}

		// Without scaling createBitmap can return the original bitmap, which must not be recycled
		// while the crop view still shows it.
		if (faceBitmap != null && faceBitmap != cropImage.bitmap) {
			faceBitmap.recycle();
		}
		
		cropImage.handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the handler's thread because it adds views and invalidates cropView.
				cropImage.multiFace = faceCount > 1;
				if (faceCount > 0) {
					for (int i = 0; i < faceCount; i++) {
						highlightFace(faces[i]);
					}
				} else {
					highlightCenterCrop();
				}
				
				cropImage.cropView.invalidate();

		        if (cropImage.cropView.highlightViews.size() == 1) {
		        	cropImage.highlightView = cropImage.cropView.highlightViews.get(0);
		        	cropImage.highlightView.setFocus(true);
		        }
		        
		        if (faceCount > 1) {
		        	Toast.makeText(cropImage, "Multi face crop help", Toast.LENGTH_SHORT).show();
		        }
			}
		});
	}
}
