/*
 * Holds a total channel count that starts at zero.
 */
package milera.a_rams;

public class Channel {

	int total_channel;
	
	Channel(){
		total_channel = 0;
	}
}
