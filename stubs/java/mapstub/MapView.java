/*
 * Draws a centre dot and the markers, each placed by its Places.distance from the centre along
 * each axis at ten metres a pixel. On ACTION_UP, the first marker within 40 pixels of the touch is
 * passed to the listener.
 */
package mapstub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's map view (a renderer the app can't have here): a plain view that
 * draws the centre point and the markers at their places around it, at a fixed scale, and tells
 * which marker a tap hit.
 */
public class MapView extends View {

	public interface OnMarkerClickListener {
		void onMarkerClick(int index);
	}

	/** Metres per pixel. */
	private static final double SCALE = 10;

	private double centerLat, centerLng;
	private final List<double[]> markers = new ArrayList<double[]>();
	private int selected = -1;
	private OnMarkerClickListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCenter(double lat, double lng) {
		centerLat = lat;
		centerLng = lng;
		invalidate();
	}

	public void addMarker(double lat, double lng) {
		markers.add(new double[] { lat, lng });
		invalidate();
	}

	public int getMarkerCount() {
		return markers.size();
	}

	public void setSelected(int index) {
		selected = index;
		invalidate();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		listener = l;
	}

	private float x(double lng) {
		return (float) (getWidth() / 2 + Places.distance(centerLat, centerLng, centerLat, lng) / SCALE
				* Math.signum(lng - centerLng));
	}

	private float y(double lat) {
		return (float) (getHeight() / 2 - Places.distance(centerLat, centerLng, lat, centerLng) / SCALE
				* Math.signum(lat - centerLat));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE3));
		paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, 10, paint);
		for (int i = 0; i < markers.size(); i++) {
			paint.setColor(i == selected ? Color.rgb(0xFF, 0x8C, 0x00) : Color.rgb(0xD3, 0x2F, 0x2F));
			canvas.drawCircle(x(markers.get(i)[1]), y(markers.get(i)[0]), 14, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
			for (int i = 0; i < markers.size(); i++) {
				if (Math.hypot(event.getX() - x(markers.get(i)[1]), event.getY() - y(markers.get(i)[0])) < 40) {
					listener.onMarkerClick(i);
					return true;
				}
			}
		}
		return true;
	}
}
