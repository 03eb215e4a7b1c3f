/*
 * A small float 3D vector: set and normalise change it in place and return this for chaining,
 * while cross builds a new vector and dot returns a scalar.
 */
package com.jaltara.speedwatchercore;

public class Vector3D {
	private float vx,vy,vz;
	
	public Vector3D() {
		set(1,0,0);
	}
	
	public Vector3D(float x, float y, float z) {
		set(x,y,z);
	}
	
	public Vector3D set( float x, float y, float z ) {
		vx=x;
		vy=y;
		vz=z;
		return this;
	}
	
	/**
	 * A zero-length vector divides by zero here, leaving NaN components.
	 */
	public Vector3D normalise() {
		float m=mag();
		return set(vx/m,vy/m,vz/m);
	}
	
	public float mag() {
		return (float) Math.sqrt(vx*vx+vy*vy+vz*vz);
	}
	
	public Vector3D cross(Vector3D v) {
		 float   cx,cy,cz;
		 cx = vy*v.vz - v.vy*vz;
		 cy = vz*v.vx - v.vz*vx;
		 cz = vx*v.vy - v.vx*vy;
		 return new Vector3D(cx,cy,cz);
	}
	
	float dot(Vector3D v) {
		 return (vx*v.vx + vy*v.vy + vz*v.vz);
	}

}
