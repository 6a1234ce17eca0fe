/*
 * A TimerTask that keeps the ErPaoShouService given to its constructor; each run reads the current
 * hour, minute and second from a default-zone calendar.
 */
package com.torteno.erzhanjuji;

import java.util.Calendar;
import java.util.TimerTask;

public class ErPaoShouTimeTask extends TimerTask
{
	int i = 0;
	ErPaoShouService m_erPaoShouService;
	
	public ErPaoShouTimeTask(ErPaoShouService paoShouService){
		super();
		m_erPaoShouService = paoShouService;
	}
	
	@Override
	public void run()
	{
		Calendar cal = Calendar.getInstance();
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		
		int min = cal.get(Calendar.MINUTE);
		
		int sec = cal.get(Calendar.SECOND);
	}
	
}
