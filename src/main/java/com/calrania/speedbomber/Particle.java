package com.calrania.speedbomber;

/**
 * One particle of a ParticleSystem: moves by (mMoveX, mMoveY) each frame and goes inactive after
 * mLifeSpan frames.
 */
public class Particle {
	public boolean mIsActive = false;
	public float mX;
	public float mY;
	public float mSize;
	public float mMoveX;
	public float mMoveY;
	public int mFrameNumber;
	public int mLifeSpan;

	public void update() {
		mX += mMoveX;
		mY += mMoveY;
		mFrameNumber++;
		// Counting from 0, a particle with mLifeSpan 30 goes inactive on its 30th update.
		if (mFrameNumber >= mLifeSpan) {
			mIsActive = false;
		}
	}
}
