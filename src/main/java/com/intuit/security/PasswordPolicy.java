package com.intuit.security;

public class PasswordPolicy {
	
	//STD_1_0 - 8 LEN, 1 SPECIAL CHAR, MIXED CASE, ALNUM, NO COMMON PASSWORDS, LESS THAN 2 CONSECUTIVE REPETITIONS 
	//MOBILE_1_0 (default) - 8 LEN, 0 SPECIAL CHARS, ANYTHING-GOES, EXCEPT CONSECUTIVE REPETITIONS LESS THAN 2  
	private String VERSION;
	
	private int MIN_LEN;
	private int MIN_SPECIAL_CHARS;
	private boolean MIXED_CASE;
	private boolean ALPHA_NUMERIC;
	private boolean ALLOW_COMMON_PW;
	private int MAX_CHAR_REPETITION;
	private int LOCK_COUNT; //number of un-successful attempts before we lock the vault
	private int LOCK_TOUT_SEC; //seconds before the account can be used again
	
	
	

	public PasswordPolicy(){
		
		this.setDefaultMobilePasswordPolicy();
	}
	
	
	public void setStdPasswordPolicy(){
		
		this.VERSION = "STD_1_0";
		this.MIN_LEN = 8;
		this.MIN_SPECIAL_CHARS = 1;
		this.MIXED_CASE = true;
		this.ALPHA_NUMERIC = true;
		this.ALLOW_COMMON_PW = false;
		this.MAX_CHAR_REPETITION = 1;
		
		this.LOCK_COUNT = 5;
		this.LOCK_TOUT_SEC = 60*15; //15 minutes
	}
	
	public void setDefaultMobilePasswordPolicy(){
		
		this.VERSION = "MOBILE_1_0";
		this.MIN_LEN = 8;
		this.MIN_SPECIAL_CHARS = 0;
		this.MIXED_CASE = false;
		this.ALPHA_NUMERIC = false;
		this.ALLOW_COMMON_PW = false;
		this.MAX_CHAR_REPETITION = 1;
		
		this.LOCK_COUNT = 5;
		this.LOCK_TOUT_SEC = 60*15; //15 minutes
	}
	
	/**
	 * Set user specified PW policy
	 * 
	 * @param _min_length password minimum length. [valid range: 0-99]
	 * @param _min_special_chars minimum special characters. [valid range 0-9]
	 * @param _mustContainMixedCase true if password must contain mixed case alpha chars
	 * @param _mustBeAlphaNumeric true if password must contain numbers and alpha chars
	 * @param _maxCharRepetition maximum number of consecutive repetitions of the same char. [valid range 0-9]
	 * @param _lockCount indicates how many tries to verify user password. set this to -1 if you want the algo to keep making attempts. typically, we recommend <=5
	 * @param _lockToutSecs how long between tries. set it to 0 if you want the algo to keep going. 
	 */
	public void setPasswordPolicy(final int _min_length,
								  final int _min_special_chars, 
								  final boolean _mustContainMixedCase,
								  final boolean _mustBeAlphaNumeric,
                                  final boolean _allowCommonPasswords,
								  final int _maxCharRepetition,
								  final int _lockCount,
								  final int _lockToutSecs){
		
		
		this.VERSION = "CUSTOM";
		
		this.MIN_LEN = (_min_length < 0)? 0 : _min_length;
		//restrict to 2 digits in the policy flags
		if(this.MIN_LEN >= 100)
			this.MIN_LEN = 99;
		
		this.MIN_SPECIAL_CHARS = (_min_special_chars < 0)? 0 : _min_special_chars;
		//restrict single digit in the policy flags
		if(this.MIN_SPECIAL_CHARS >= 10)
			this.MIN_SPECIAL_CHARS = 9;
		
		this.MIXED_CASE = _mustContainMixedCase;
		this.ALPHA_NUMERIC = _mustBeAlphaNumeric;
		this.ALLOW_COMMON_PW = _allowCommonPasswords;
		
		this.MAX_CHAR_REPETITION = (_maxCharRepetition < 0)? 0 : _maxCharRepetition;
		//restrict single digit in the policy flags
		if(this.MAX_CHAR_REPETITION >= 10)
			this.MAX_CHAR_REPETITION  = 9;
		
		if(_lockCount <= 0)
			this.LOCK_COUNT = -1;
		else
			this.LOCK_COUNT = _lockCount;
		
		if(_lockToutSecs < 0)
			this.LOCK_TOUT_SEC = 0;
		else
			this.LOCK_TOUT_SEC = _lockToutSecs;
		
	}
	
	
	

	public String getPolicyVersion(){ return this.VERSION; }
	public int getMinPasswordLen(){ return this.MIN_LEN; }
	public int getMinSpecialCharsRequiredInPassword(){ return this.MIN_SPECIAL_CHARS; }
	public boolean requiresMixedCasePassword(){ return this.MIXED_CASE; }
	public boolean requiresAlphaNumericPassword(){ return this.ALPHA_NUMERIC; }
	public boolean allowsCommonPasswords(){ return this.ALLOW_COMMON_PW; }
	
	/**
	 * @return maxChar - maximum repetetitions of the same character. 0 indicates any number of same chars
	 */
	public int getMaxSingleCharRepetionLimit(){ return this.MAX_CHAR_REPETITION; }
	
	/**
	 * How many attempts for the password when in unlocked state 
	 */
	public int getMaxLockCount(){ return this.LOCK_COUNT; }
	
	/**
	 * Lock timeout
	 */
	public int getLockTimeOutinSecs(){ return this.LOCK_TOUT_SEC; }
	
	
	
	
	/**
	 * 
	 * @return a string of combined flags in the format L-S-M-A-R-C
	 * L: Minimum password length ranging from 0-99 (2 digits)
	 * S: Minimum number of special characters from 0-9 (1 digit) 
	 * M: 1 = if password must contain mixed case, 0 = otherwise (0 or 1)
	 * A: 1 if digits must be present, 0 = otherwise
	 * R: Maximum number of repetitions of the same char.  (1 digit) 
	 *    0 means any number of repetitions possible
	 * C: 1 if common passwords are allowed (0 or 1) 
	 */
	public String getPolicyFlags(){
	
		String flags = "LL-S-M-A-R-C-000000000";
		
		
		if(this.MIN_LEN > 9)
			flags = flags.replaceFirst("LL-", (this.MIN_LEN+""));
		else
			flags = flags.replaceFirst("LL-", "0"+this.MIN_LEN);
			
		
		flags = flags.replaceFirst("S-", this.MIN_SPECIAL_CHARS+"");
			
		if(this.MIXED_CASE)
			flags = flags.replaceFirst("M-", "1");
		else
			flags = flags.replaceFirst("M-", "0");
		
		if(this.ALPHA_NUMERIC)
			flags = flags.replaceFirst("A-", "1");
		else
			flags = flags.replaceFirst("A-", "0");
		
		if(this.ALLOW_COMMON_PW)
			flags = flags.replaceFirst("C-", "1");
		else
			flags = flags.replaceFirst("C-", "0");
		
		flags = flags.replaceFirst("R-", this.MAX_CHAR_REPETITION+"");
		
		return flags;
	}
	
	
	
	//below code is independent of package scope and can directly be used for policy-flags only parsing
	//------------------------------------------------------------------------------------------------
	public static int getMinPasswordLen(final String _flags){ return Integer.parseInt(_flags.substring(0,2)); }
	public static int getMinSpecialChars(final String _flags){ return Integer.parseInt(_flags.substring(2,3)); }
	public static boolean requiresMixedCasePassword(final String _flags){ return _flags.charAt(3) == '1'; }
	public static boolean requiresAlphaNumericPassword(final String _flags){ return _flags.charAt(4) == '1'; }
	public boolean allowsCommonPasswords(final String _flags){ return _flags.charAt(6) == '1'; }
	public static int getMaxCharRepetiotions(final String _flags){ return Integer.parseInt(_flags.substring(5,6)); }
	//------------------------------------------------------------------------------------------------
	
	
	
	/**
	 * Determines password compliance with built in password policy
	 * 
	 * @return true if password is complaint with policy
	 */
	public boolean isPasswordCompliantWithPolicy(String _password){
		
		boolean compliant = false;
		
		if( (_password.length() < this.MIN_LEN) || 
			(!this.ALLOW_COMMON_PW && this.isaCommonPassword(_password)) )
			return compliant;
		
		
		int countSpecial = 0;
		int countNumeric = 0;
		int countAlphaLower = 0;
		int countAlphaUpper = 0;
		
		for(int i=0; i<_password.length(); i++){
			
			char c = _password.charAt(i);
			
			if(c >= '0' && c <= '9')
				countNumeric++;
			else if(c >= 'a' && c <= 'z')
				countAlphaLower++;
			else if(c >= 'A' && c <= 'Z')
				countAlphaUpper++;
			else
				countSpecial++;
			
			
			if(this.MAX_CHAR_REPETITION > 0 && i>this.MAX_CHAR_REPETITION){
				
				for(int j=1; j<=(this.MAX_CHAR_REPETITION+1); j++){
					
					if((_password.charAt(i-j) != c))
						break;
					
					if(j == (this.MAX_CHAR_REPETITION+1))
						return compliant;
				}
					
			}
				
		}
		
		if( (countSpecial >= this.MIN_SPECIAL_CHARS)   				&&
		    (!this.MIXED_CASE || ((countAlphaLower != 0) && (countAlphaUpper != 0)))  &&
		    (!this.ALPHA_NUMERIC || ((countAlphaLower + countAlphaUpper != 0) && (countNumeric != 0))) ){
			
			compliant = true;
		}
			
		
		return compliant;
		
	}
	
	
	/**
	 * Checks for common passwords
	 * 
	 */
	private boolean isaCommonPassword(final String _password){
		
		boolean common = true;
		
		
		final String[] commonPws = {
				
				"1234",
				"5678",
				"0123",
				"0987",
				"9876",
				"4321",
				
				"123456",
				"12345678",
				"654321",
				"87654321",
				
				"786",
				"007",
				"123123",
				"321321",
				
				"bond",
				"jesus",
				"pass", "word", 
				"love",
				"christ",
				"prince",
				"bless", 
				"angel",
				"josh",
				"super",
				"single", 
				"grace",
				
				"qwerty",
				"hello",
				"computer",
				
				"secure",
				"vault",
				"qazwsx",
				"test",
				"ball",				
				"michael",
				"mike",
				"john",
				"james",
				"jack", 
				"jill",
				"humpty", "dumpty",
				"disney",
				"secret",
				"123abc",
				"abcd",
				"eagle",
				"giant",
				"free",
				
				"happy", "haha",
				"gold",
				"silver",
				"peanut", "peach",
				"cool",
				"foobar",
				"hotdog", "burger",
				
				"prayer",
				"there",
				
				"hi!"
				

		};
		
		//check if it is a binary string
		boolean binaryPw = true;
		
		
		
		for(int i=0; i<_password.length(); i++){
			if( (_password.charAt(i) != '0') && 
				(_password.charAt(i) != '1') ){
				binaryPw = false;
			}
		}
		
		
		if(binaryPw)
			return common;
			
		
		for(int i=0; i<commonPws.length; i++){
			if(_password.toLowerCase().contains(commonPws[i].toLowerCase())){
				return common;
			}
		}
				
				
		return false;
	}
	
	
	
	
	
}
