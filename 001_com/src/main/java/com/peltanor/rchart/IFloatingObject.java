package com.peltanor.rchart;

import com.peltanor.rchart.drawing.Polygon;

/**
 * Floating objects can be moved by setting their position, and report their bounds for hit tests.
 */
interface IFloatingObject {
	// Interface

	// Properties
	
		// Layer id. Object can be painted in a different layer that is different than the ones in the main body
	    public final static String layerId="";
		
	// Methods
		public abstract int getX();
		public abstract void setX(int xparam);
		public abstract int getY();
		public abstract void setY(int yparam);
		public abstract Polygon getObjectBounds();		
}
