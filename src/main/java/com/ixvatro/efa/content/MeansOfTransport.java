/*
 * Holds integer codes for kinds of transport and transfer; as interface fields, they are
 * implicitly public, static and final.
 */
package com.ixvatro.efa.content;

public interface MeansOfTransport {
	/**
	 * The codes are distinct values from 96 to 107, but they are not declared in numeric order.
	 */
	int SYSTEM_CHANGE = 96;
	int ASSURED_CONNECT = 98;
	int KEEP_SITTING = 97;
	int WALK_PT = 99;
	int WALK_IT = 100;
	int PARK_BIKE = 101;
	int CARRY_BIKE = 102;
	int KISS_RIDE = 103;
	int PARK_RIDE = 104;
	int TAXI = 105;
	int CAR = 106;
	int BIKE = 107;
}
