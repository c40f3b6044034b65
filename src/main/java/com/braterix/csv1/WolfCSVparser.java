package com.braterix.csv1;

public class WolfCSVparser {
   
static String[] fields;

     static String[] firstResult;
   	static String[] secondResult;
   	static String[] thirdResult;

    public static void extractResults(String input) {
    	firstResult = null;
   	secondResult = null;
   	thirdResult = null;
   	
   	try {

    		// replace "//n" and split into lines
    		String[] lines = input.replace("//n","").split("<BR>");
   		
        	// First result
        	firstResult = makestring(lines,1);
          	// Second result
        	secondResult = makestring(lines,2);
          	// Third result
        	thirdResult = makestring(lines,3);    
        	
      } catch (Exception e) {
      }
        
}
  /**
   * Requires at least 19 columns and uses them as follows: 0 name, 1/3/5 channels, 14 alignment,
   * 16 signal, 17 distance, 18 azimuth.
   */
  private static String[] makestring(String[] lines, int recno) throws Exception {
	  fields = new String[9];
   		if (lines.length < 1)
   		    return null;
   		// get rid of the quotes
   		lines[recno] = lines[recno].replace('"',' ');
   		String[] values = lines[recno].split(",");

   		fields[0] = values[0].replace("'", "").trim();  // name
   		fields[1] = values[18].trim();  // azimuth
        fields[2] = fields[1]+"° "+values[14];  // Alignment
        fields[3] = "Chans: bbc "+values[1]+"; itv "+values[3]+"; other "+values[5]; // Digitals
        // An asterisk in the signal marks local variations and is stripped, so parseInt succeeds.
        if (values[16].contains("*")) {
        	values[16] = values[16].replace("*", " ").trim();	
        	fields[5] = values[16]+"dbuV - local variations";
        } else {        
        	fields[5] = "Signal "+values[16].trim()+"dbuV";
        }
        fields[4] = values[16].trim();
        fields[6] = values[17].trim();
        fields[7] = "*";  // stars for signal in dbuV
        // Stars grow with signal, so 45 dBuV passes >41 but not >50 and gets "****".
        if (Integer.parseInt(fields[4])>29) { fields[7] = "**"; };
        if (Integer.parseInt(fields[4])>34) { fields[7] = "***"; };
        if (Integer.parseInt(fields[4])>41) { fields[7] = "****"; };
        if (Integer.parseInt(fields[4])>50) { fields[7] = "*****"; };
        if (Integer.parseInt(fields[4])>60) { fields[7] = "******"; };
        fields[0] = fields[0]+" " + values[17] + " miles";
   		return fields;
   	
  
   }
}
