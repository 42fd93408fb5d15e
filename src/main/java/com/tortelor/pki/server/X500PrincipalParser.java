package com.tortelor.pki.server;

// not all attribute types are listed
class X500PrincipalParser {
	public String CN = null;
	public String OU = null;
	public String O = null;
	public String C = null;

	
	public X500PrincipalParser(String s) {  // s = X500Principal name
		String temp[] = s.split(",");
		for (int i = 0; i < temp.length; i++) {
			String temp2[] = temp[i].split("=");
			if (temp2[0].trim().toUpperCase().equals("CN")) {
				this.CN = temp2[1].trim();
			}
			if (temp2[0].trim().toUpperCase().equals("OU")) {
				this.OU = temp2[1].trim();
			}
			if (temp2[0].trim().toUpperCase().equals("O")) {
				this.O = temp2[1].trim();
			}
			if (temp2[0].trim().toUpperCase().equals("C")) {
				this.C = temp2[1].trim();
			}
		}
	}
}
