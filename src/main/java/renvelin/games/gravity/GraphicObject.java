package renvelin.games.gravity;

import android.graphics.Bitmap;

class GraphicObject {
	private Bitmap _bitmap;
	private Bitmap _popped;
	private Coordinates _coordinates;
	private Speed _speed;
	private boolean _AtRest = false;
	private boolean _IsPopped = false;
	private long _timeToRemove = 0;
	private long _timeToProtected = 0;

	/**
	 * Create our Graphic Object
	 * 
	 * @param bitmap
	 *            The bitmap that represents the entity onscreen
	 * @param y
	 *            The speed at which the entity should be falling
	 */
	public GraphicObject(Bitmap bitmap, int y) {
		this(bitmap, bitmap, y);
	}

	/**
	 * Create our Graphic object.
	 * 
	 * @param bitmap
	 *            The model for this entity
	 * @param howPopped
	 *            The model for the popped entity (may be difference, just pass
	 *            the model if it's not changing in look)
	 * @param y
	 *            Speed to fall at
	 */
	public GraphicObject(Bitmap bitmap, Bitmap howPopped, int y) {
		_bitmap = bitmap;
		_popped = howPopped;
		_coordinates = new Coordinates();
		_speed = new Speed();
		_speed.setY(y);

		// Protection, ensures that objects can't be hit in the first 500ms
		// of their life
		_timeToProtected = System.currentTimeMillis() + 500;
	}

	/**
	 * Returns the UI graphic representing the current object
	 * 
	 * @return The graphic bitmap
	 */
	public Bitmap getGraphic() {
		if (_IsPopped)
			return _popped;
		else
			return _bitmap;
	}

	/**
	 * Gets the speed at which the object is falling
	 * 
	 * @return The speed of the object
	 */
	public Speed getSpeed() {
		return _speed;
	}

	/**
	 * Returns the coordinates on the UI where this object is displayed
	 * 
	 * @return The position of the object
	 */
	public Coordinates getCoordinates() {
		return _coordinates;
	}

	/**
	 * Determines if the object has landed
	 * 
	 * @return true if the object is at rest
	 */
	public boolean getAtRest() {
		return _AtRest;
	}

	/**
	 * Sets the rest status of the object
	 * 
	 * @param value
	 *            New rest status
	 */
	public void setAtRest(boolean value) {
		_AtRest = value;
	}

	/**
	 * Sets the status on the object when it's popped.
	 * 
	 * @param value
	 *            New pop status
	 */
	public void setIsPopped(boolean value) {
		// The removal timer restarts on every call, including setIsPopped(false), so repeated
		// calls keep pushing removal back by a full second.
		_timeToRemove = System.currentTimeMillis() + 1000;
		_IsPopped = value;
	}

	/**
	 * Is the object popped?
	 * 
	 * @return true for yes
	 */
	public boolean getIsPopped() {
		return _IsPopped;
	}

	/**
	 * Checks if this object should be removed from existance
	 * 
	 * @return true if its been awhile since its been popped
	 */
	public boolean getShouldRemove() {
		// Before setIsPopped is first called _timeToRemove is 0, so this returns true for any
		// object not yet popped; once popped it turns true one second after the latest setIsPopped
		// call.
		return _timeToRemove < System.currentTimeMillis();
	}

	/**
	 * Checks if this object has been hit
	 * 
	 * @param x
	 *            Where the object was hit on the X axis
	 * @param y
	 *            Where the object was hit on the Y axis
	 * @param touched
	 *            touched or not; a touch uses an area enlarged by 75 on
	 *            each side
	 * @return true if the position lies within the object's hit area
	 */
	public boolean getIsHitBy(float x, float y, boolean touched) {
		if (_IsPopped) {
			// Cannot hit an object once its been popped
			return false;
		}

		if (_timeToProtected > System.currentTimeMillis()) {
			// Don't hit object that are too young
			return false;
		}

		// The casts truncate toward zero, so a hit at 10.9 is tested as 10.
		int xPos = (int) x;
		int yPos = (int) y;

		boolean inXDirection = false;
		boolean inYDirection = false;

		// Plain hits use the bitmap area alone with strict bounds, so points on the edge never
		// count.
		if (!touched) {
			if (_coordinates.getY() < yPos
					&& (_coordinates.getY() + _bitmap.getHeight()) > yPos) {
				inYDirection = true;
			}

			if (_coordinates.getX() < xPos
					&& (_coordinates.getX() + _bitmap.getWidth()) > xPos) {
				inXDirection = true;
			}
		} else {
			// The touch area runs from 75 before the edge to 75 past the far edge, H + 150 tall in
			// total; with H = 40 and Y = 200 that is 125 < y < 315. Both bounds are strict, so a
			// point exactly on the boundary misses.
			if ((_coordinates.getY() - 75) < yPos
					&& (_coordinates.getY() - 75 + (_bitmap.getHeight() + 150)) > yPos) {
				inYDirection = true;
			}

			if ((_coordinates.getX() - 75) < xPos
					&& (_coordinates.getX() - 75 + (_bitmap.getWidth() + 150)) > xPos) {
				inXDirection = true;
			}
		}

		if (inXDirection && inYDirection)
			return true;
		else
			return false;
	}

	/**
	 * Returns the width of the object.
	 * 
	 * @return The width
	 */
	public int getWidth() {
		return _bitmap.getWidth();
	}

	/**
	 * Returns the height of the object
	 * 
	 * @return The height
	 */
	public int getHeight() {
		return _bitmap.getHeight();
	}

	/**
	 * Defines the coordinates of an object
	 */
	public class Coordinates {
		private int _x = 100;
		private int _y = 0;

		/**
		 * Gets the X coordinate of the object
		 * 
		 * @return Position of the object
		 */
		public int getX() {
			// _x holds the left edge while the accessors work in centre positions; with width 20,
			// setX(50) stores 40 and getX() returns 50 again. The default _x of 100 therefore
			// reads back as 100 + width / 2.
			return _x + (_bitmap.getWidth() / 2);
		}

		/**
		 * Sets the X coordinate of the object
		 * 
		 * @param value
		 *            Position on the X axis to set
		 */
		public void setX(int value) {
			_x = value - (_bitmap.getWidth() / 2);
		}

		/**
		 * Gets the Y coordinate of the object
		 * 
		 * @return Position of the object
		 */
		public int getY() {
			return _y + (_bitmap.getHeight() / 2);
		}

		/**
		 * Sets the Y coordinate of the object
		 * 
		 * @param value
		 *            Position on the Y axis to set
		 */
		public void setY(int value) {
			_y = value - (_bitmap.getHeight() / 2);
		}

		/**
		 * Gets the X and Y coordinate represented as a slash (/) separated
		 * string. Formatted Coordinates: (x/y)
		 */
		public String toString() {
			// Prints the stored edge values, not the centre values that getX and getY return.
			return "Coordinates: (" + _x + "/" + _y + ")";
		}
	}

	/**
	 * Defines the speed and direction of an object
	 */
	public class Speed {
		public static final int X_DIRECTION_RIGHT = 1;
		public static final int X_DIRECTION_LEFT = -1;
		public static final int Y_DIRECTION_DOWN = 1;
		public static final int Y_DIRECTION_UP = -1;
		private int _x = 0;
		/**
		 * The speed components hold magnitudes; the direction fields carry the sign separately.
		 */
		private int _y = 1;
		private int _xDirection = X_DIRECTION_RIGHT;
		private int _yDirection = Y_DIRECTION_DOWN;

		public int getXDirection() {
			return _xDirection;
		}

		/**
		 * Sets the X Axis direction of the object
		 * 
		 * @param direction
		 *            Valid values are <see><cref>X_DIRECTION_LEFT</cref></see>
		 *            <see><cref>X_DIRECTION_RIGHT</cref></see>
		 */
		public void setXDirection(int direction) {
			_xDirection = direction;
		}

		/**
		 * Toggles the direction of the object
		 */
		public void toggleXDirection() {
			// Any value other than X_DIRECTION_RIGHT, including unexpected ones, becomes
			// X_DIRECTION_RIGHT.
			if (_xDirection == X_DIRECTION_RIGHT) {
				_xDirection = X_DIRECTION_LEFT;
			} else {
				_xDirection = X_DIRECTION_RIGHT;
			}
		}

		/**
		 * Gets the direction on the Y axis.
		 * 
		 * @return Direction the object is going
		 */
		public int getYDirection() {
			return _yDirection;
		}

		/**
		 * The direction on the Y axis
		 * 
		 * @param direction
		 *            Valid values are <see><cref>Y_DIRECTION_UP</cref></see>
		 *            <see><cref>Y_DIRECTION_DOWN</cref></see>
		 */
		public void setYDirection(int direction) {
			_yDirection = direction;
		}

		/**
		 * Toggles the direction on the Y axis
		 */
		public void toggleYDirection() {
			// Any value other than Y_DIRECTION_DOWN becomes Y_DIRECTION_DOWN.
			if (_yDirection == Y_DIRECTION_DOWN) {
				_yDirection = Y_DIRECTION_UP;
			} else {
				_yDirection = Y_DIRECTION_DOWN;
			}
		}

		/**
		 * Gets the X component of the speed vector
		 * 
		 * @return The x component
		 */
		public int getX() {
			return _x;
		}

		/**
		 * Sets the X component of the speed
		 * 
		 * @param value
		 *            New X component to set
		 */
		public void setX(int value) {
			_x = value;
		}

		/**
		 * Gets the Y component of the speed vector
		 * 
		 * @return The y component
		 */
		public int getY() {
			return _y;
		}

		/**
		 * Sets the Y component of the speed
		 * 
		 * @param value
		 *            New Y component to set
		 */
		public void setY(int value) {
			_y = value;
		}

		@Override
		/**
		 * Returns the String representation of the speed and direction
		 */
		public String toString() {
			// Any X direction other than right is reported as "left"; the Y direction is not
			// included.
			String direction = "left";
			if (_xDirection == X_DIRECTION_RIGHT) {
				direction = "right";
			}

			return "Speed: x: " + _x + " | y: " + _y + " | xDirection: "
					+ direction;
		}
	}
}
