/*
 * Pulls CN, OU, O and C values out of a distinguished-name string by splitting on commas, then on
 * equals signs, matching attribute types case-insensitively and trimming spaces.
 */
package com.tortelor.pki.server;

// not all attribute types are listed
class X500PrincipalParser {
	public String CN = null;
	public String OU = null;
	public String O = null;
	public String C = null;

	
	/**
	 * When a type repeats the last one wins, e.g. "CN=a,OU=x,OU=y" leaves OU as y; types that
	 * never appear stay null.
	 */
	public X500PrincipalParser(String principalName) {
		String attributes[] = principalName.split(",");
		for (int i = 0; i < attributes.length; i++) {
			String typeAndValue[] = attributes[i].split("=");
			if (typeAndValue[0].trim().toUpperCase().equals("CN")) {
				this.CN = typeAndValue[1].trim();
			}
			if (typeAndValue[0].trim().toUpperCase().equals("OU")) {
				this.OU = typeAndValue[1].trim();
			}
			if (typeAndValue[0].trim().toUpperCase().equals("O")) {
				this.O = typeAndValue[1].trim();
			}
			if (typeAndValue[0].trim().toUpperCase().equals("C")) {
				this.C = typeAndValue[1].trim();
			}
		}
	}
}
