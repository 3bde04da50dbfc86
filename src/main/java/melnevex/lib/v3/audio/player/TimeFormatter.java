/*
 * Formats a millisecond count as mm:ss, or hh:mm:ss once it reaches an hour, with int and long
 * overloads.
 */
package melnevex.lib.v3.audio.player;

public class TimeFormatter {

	public TimeFormatter() {
		super();
	}
	
    public String formatTime(int milliseconds){
    	int seconds = (milliseconds / 1000) % 60 ;
    	int minutes = (milliseconds / (1000*60)) % 60;
    	// For example, 3,723,000 ms gives 01:02:03; hours wrap modulo 60, so 61 hours shows as 01.
    	int hours   = (milliseconds / (1000*60*60)) % 60;
    	
    	return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }
    
   public String formatTime(long milliseconds) {
    	long seconds = (milliseconds / 1000) % 60 ;
    	long minutes = (milliseconds / (1000*60)) % 60;
    	long hours   = (milliseconds / (1000*60*60)) % 60;
    	
    	return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

}
