/*
 * Records one detection event: whether it reached warning and full alarm, plus its millisecond
 * timestamps.
 */
package com.rd.epdetect;

import java.util.ArrayList;

public class AlarmEvent
{
	public boolean WarningSound=false;
	public boolean TrueAlarm=false;
	public ArrayList<String> Messages=new ArrayList<String>();
	public long MoveStart;
	public long AlarmStart;
	public long LastMove;
}
