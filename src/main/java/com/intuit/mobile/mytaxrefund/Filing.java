/*
 * Plain mutable holder for one filing's data, with every value kept as a string: identifiers, a
 * message, statuses with their timestamps, and the tax year. Each getter returns exactly what its
 * setter stored, with no parsing, trimming or validation. The no-argument constructor leaves every
 * field null, so callers fill the object through setters and must expect null for anything they
 * did not set.
 */
package com.intuit.mobile.mytaxrefund;

public class Filing {

	private String filingId; 
    private String filingName; 
	private String filingMessage;
    private String extension;
    private String filedStatus;
    /**
     * Timestamps stay as raw strings, so any parsing, ordering or comparison is left to the
     * caller.
     */
    private String filedtimestamp;
    private String agencyStatus;
    private String agencytimestamp;
    private String refundtimestamp;
	private String taxYear;

	public Filing() {
	}

	public String getFilingId() {
		return filingId;
	}

	public void setFilingId(String filingId) {
		this.filingId = filingId;
	}

	public String getFilingName() {
		return filingName;
	}

	public void setFilingName(String filingName) {
		this.filingName = filingName;
	}
	
	public String getFilingMessage() {
		return filingMessage;
	}

	public void setFilingMessage(String filingMessage) {
		this.filingMessage = filingMessage;
	}
	
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getFiledStatus() {
		return filedStatus;
	}

	public void setFiledStatus(String filedStatus) {
		this.filedStatus = filedStatus;
	}
	
	public String getFiledtimestamp() {
		return filedtimestamp;
	}

	public void setFiledtimestamp(String filedtimestamp) {
		this.filedtimestamp = filedtimestamp;
	}
	
	public String getAgencyStatus() {
		return agencyStatus;
	}

	public void setAgencyStatus(String agencyStatus) {
		this.agencyStatus = agencyStatus;
	}
	
	public String getAgencytimestamp() {
		return agencytimestamp;
	}

	public void setAgencytimestamp(String agencytimestamp) {
		this.agencytimestamp = agencytimestamp;
	}
	
	public String getRefundtimestamp() {
		return refundtimestamp;
	}

	public void setRefundtimestamp(String refundtimestamp) {
		this.refundtimestamp = refundtimestamp;
	}
	
	public String getTaxYear() {
		return taxYear;
	} 

	public void setTaxYear(String taxYear) {
		this.taxYear = taxYear;
	}
	
}
