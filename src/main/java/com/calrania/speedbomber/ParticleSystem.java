/*
 * Keeps a fixed pool of reusable particles and draws each active one as a textured, fading square.
 * Slots are created once in the constructor, add claims the first inactive slot, update calls
 * Particle.update on each active one, and draw packs the active ones into arrays for a single
 * glDrawArrays call. The methods share each slot's active flag and frame count.
 */
package com.calrania.speedbomber;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleSystem {
	public final int mCapacity;
	
	private Particle[] mParticles;
	
	public ParticleSystem(int capacity, int particleLifeSpan) {
		super();
		
		mCapacity = capacity;
		mParticles = new Particle[mCapacity];
		
		for (int i = 0; i < mCapacity; i++) {
			mParticles[i] = new Particle();
			// Every slot gets the same life span, which draw divides the frame count by to find
			// the fade.
			mParticles[i].mLifeSpan = particleLifeSpan;
		}
	}
	
	public void add(float x, float y, float size,float moveX,float moveY) {
		// Linear scan for the first inactive slot; if all mCapacity slots are active, the new
		// particle is dropped without notice.
		for (int i = 0; i < mCapacity; i++) {
			if (!mParticles[i].mIsActive) {
				mParticles[i].mIsActive = true;
				mParticles[i].mX = x;
				mParticles[i].mY = y;
				mParticles[i].mSize = size;
				mParticles[i].mMoveX = moveX;
				mParticles[i].mMoveY = moveY;
				// Resetting the frame count restarts the fade, so a reused slot begins fully
				// transparent.
				mParticles[i].mFrameNumber = 0;
				break;
			}
		}
	}
	
	public void draw(GL10 gl, int textureID) {
		Particle ps[] = mParticles;
		
		// Each particle takes two triangles (six vertices) of two floats each, so a capacity of 10
		// needs 120 floats; colors need four floats per vertex.
		float vertices[] = GraphicUtil.getVertices(mCapacity * 2 * 6);
		float colors[] = GraphicUtil.getColors(mCapacity * 4 * 6);
		float coords[] = GraphicUtil.getCoords(mCapacity * 2 * 6);
		
		int vIndex = 0;
		int cIndex = 0;
		int tIndex = 0;
		int drawCount = 0;
		
		// Active particles are packed from index 0 with no gaps, so the filled part of each array
		// is the front drawCount particles.
		for (int i = 0; i < mCapacity; i++) {
			if (!mParticles[i].mIsActive) {
				continue;
			}
			
			float x = mParticles[i].mX;
			float y = mParticles[i].mY;
			float size = mParticles[i].mSize;
			
			float left = -0.5f * size + x;
			float right = 0.5f * size + x;
			float top = 0.5f * size + y;
			float bottom = -0.5f * size + y;
			
			vertices[vIndex++] = left;
			vertices[vIndex++] = top;
			vertices[vIndex++] = right;
			vertices[vIndex++] = top;
			vertices[vIndex++] = left;
			vertices[vIndex++] = bottom;
			
			vertices[vIndex++] = right;
			vertices[vIndex++] = top;
			vertices[vIndex++] = left;
			vertices[vIndex++] = bottom;
			vertices[vIndex++] = right;
			vertices[vIndex++] = bottom;
			
			// fade in over the first half of the life span, fade out over the second
			float alpha = 0.0f;
			// With a life span of 20, frame 5 gives 0.25 and alpha 0.5, frame 10 gives full alpha,
			// and frame 15 gives 0.75 and alpha 0.5 again.
			float relLife = (float)(ps[i].mFrameNumber) / (float)(ps[i].mLifeSpan);
			if (relLife <= 0.5f) {
				alpha = relLife * 2.0f;
			} else {
				alpha = 1.0f - (relLife - 0.5f) * 2.0f;
			}
			
			for (int j = 0; j < 6; j++) {
				colors[cIndex++] = 1.0f;
				colors[cIndex++] = 1.0f;
				colors[cIndex++] = 1.0f;
				colors[cIndex++] = alpha;
			}
			
			coords[tIndex++] = 0.0f;
			coords[tIndex++] = 0.0f;
			coords[tIndex++] = 1.0f;
			coords[tIndex++] = 0.0f;
			coords[tIndex++] = 0.0f;
			coords[tIndex++] = 1.0f;
			
			coords[tIndex++] = 1.0f;
			coords[tIndex++] = 0.0f;
			coords[tIndex++] = 0.0f;
			coords[tIndex++] = 1.0f;
			coords[tIndex++] = 1.0f;
			coords[tIndex++] = 1.0f;
			
			drawCount++;
		}
		
		FloatBuffer vBuffer = GraphicUtil.makeFloatBuffer(vertices);
		FloatBuffer cBuffer = GraphicUtil.makeFloatBuffer(colors);
		FloatBuffer tBuffer = GraphicUtil.makeFloatBuffer(coords);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, cBuffer);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        // The count is in vertices, six per particle, so array slots past the active particles are
        // never read.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, drawCount * 6);
	
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
	}
	
	public void update() {
		Particle ps[] = mParticles;
		
		for (int i = 0; i < mCapacity; i++) {
			if (ps[i].mIsActive) {
				ps[i].update();
			}
		}
	}
}
