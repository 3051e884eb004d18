/*
 * Carries the fields of one loginlist row, each set to an empty string until get_list_data fills
 * it.
 */
package milera.a_rams;

public class DVR_LOGINDATA {

	String DVR_Name;
	String IP_Addres;
	String Port;
	String ID;
	String passwd;
	
	DVR_LOGINDATA(){
		
		DVR_Name = "";
		IP_Addres = "";
		Port = "";
		ID = "";
		passwd = "";
	}
}
