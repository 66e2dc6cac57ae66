/*
 * Serializable holder for an intermediate route point: an Odv, a mot value and an interchange
 * duration, settable through constructors or setters.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class ViaPoint implements Serializable{
		private Odv point;
		/**
		 * Only the three-argument constructor or setMot changes this; every other constructor
		 * leaves -1, and the duration stays 0 unless given.
		 */
		private int mot = -1;
		private int interchangeDuration=0;
		public ViaPoint() {
			super();
		}
		public ViaPoint(Odv point) {
			super();
			this.point = point;
		}
		public ViaPoint(Odv point, int interchangeDuration) {
			super();
			this.point = point;
			this.interchangeDuration = interchangeDuration;
		}
		public ViaPoint(Odv point, int mot, int interchangeDuration) {
			super();
			this.point = point;
			this.mot = mot;
			this.interchangeDuration = interchangeDuration;
		}
		public Odv getPoint() {
			return point;
		}
		public void setPoint(Odv point) {
			this.point = point;
		}
		public int getMot() {
			return mot;
		}
		public void setMot(int mot) {
			this.mot = mot;
		}
		public int getInterchangeDuration() {
			return interchangeDuration;
		}
		public void setInterchangeDuration(int interchangeDuration) {
			this.interchangeDuration = interchangeDuration;
		}
	}
