/*
 * Runs one timed round. Each touch-down drops a bomb, which the GL renderer draws as a ring of
 * particles, and the fifth one starts the result screen with the elapsed time in tenths of a
 * second. bomb runs on the UI thread and onDrawFrame on the GL thread. Both are synchronized on
 * the renderer, so adding particles never interleaves with a frame's update and draw. The SDK is
 * set up in the superclass onCreate before the GL view is built.
 */
package com.calrania.speedbomber;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garbevan.Config;
import com.garbevan.GarbevanActivity;
import com.garbevan.InternalSettings;

//ゲーム画面のアクティビティクラス
public class MainActivity extends GarbevanActivity {
	// The game's key and secret on the SDK's server.
	public static final String GAME_KEY = "speedbomber-key";
	public static final String GAME_SECRET = "speedbomber-secret";
	// A round ends at its last bomb.
	public static final int BOMBS_PER_ROUND = 5;

	private GLSurfaceView mGLView;
	MainRenderer mRenderer;
	private long mStartTime;
	private int mBombs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.mainActivity = this;

		mRenderer = new MainRenderer();
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(mRenderer);
		setContentView(mGLView);

		// ラウンド開始
		mBombs = 0;
		// elapsedRealtime is monotonic, so changing the wall clock mid-round does not change the
		// measured time.
		mStartTime = SystemClock.elapsedRealtime();
	}

	@Override
	protected Config getGameConfig() {
		return new Config(this, GAME_KEY, GAME_SECRET, "Speed Bomber", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mGLView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a touch-down counts, so moves and lifts add no bomb; once the round has its five
		// bombs, every further touch goes to the default handling.
		if (event.getAction() != MotionEvent.ACTION_DOWN || mBombs >= BOMBS_PER_ROUND) {
			return super.onTouchEvent(event);
		}
		mRenderer.bomb(event.getX(), event.getY());
		mBombs++;
		if (mBombs == BOMBS_PER_ROUND) {
			// 経過時間は0.1秒単位で結果画面に渡す
			long elapsedTime = (SystemClock.elapsedRealtime() - mStartTime) / 100;
			Intent intent = new Intent(this, SubActivity2.class);
			// Sent as a string, not a long, so the result screen must read it as a string extra.
			intent.putExtra("elapsedTime", Long.toString(elapsedTime));
			startActivity(intent);
		}
		return true;
	}

	void launchDashboard() {
		startActivity(new Intent(this, InternalSettings.mDashboardActivity));
	}

	class MainRenderer implements GLSurfaceView.Renderer {
		private static final int PARTICLES_PER_BOMB = 20;
		private final ParticleSystem mParticleSystem = new ParticleSystem(200, 30);
		private int mParticleTexture;
		private int mWidth;
		private int mHeight;

		// Called on the UI thread: screen pixels become the (-1..1) space the frame is drawn in.
		synchronized void bomb(float screenX, float screenY) {
			// Touch pixels map into the -1..1 space set by glOrthof, with y flipped because screen
			// y grows downward. On a 480x800 screen, a touch at (240, 200) gives x = 0 and y = 1 -
			// 0.5 = 0.5.
			float x = screenX / mWidth * 2.0f - 1.0f;
			float y = 1.0f - screenY / mHeight * 2.0f;
			for (int i = 0; i < PARTICLES_PER_BOMB; i++) {
				// Twenty directions 18 degrees apart, each moving 0.02 per frame, make an
				// expanding ring.
				double angle = 2.0 * Math.PI * i / PARTICLES_PER_BOMB;
				mParticleSystem.add(x, y, 0.2f, (float) Math.cos(angle) * 0.02f, (float) Math.sin(angle) * 0.02f);
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			mParticleTexture = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mParticleTexture);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.particle);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			mWidth = width;
			mHeight = height;
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(-1.0f, 1.0f, -1.0f, 1.0f, 0.5f, -0.5f);
		}

		@Override
		public synchronized void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// ParticleSystem fades by vertex alpha, which shows only with blending on.
			gl.glEnable(GL10.GL_BLEND);
			// Additive blending: overlapping particles brighten each other instead of covering.
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
			mParticleSystem.update();
			mParticleSystem.draw(gl, mParticleTexture);
		}
	}
}
