package com.intuit.security;

import java.util.ArrayList;

public class SecureVaultList {
	
	private static ArrayList<SecureVault> al_vaults = new ArrayList<SecureVault>();
	
	
	/**
	 * Get an array of vault names for all vaults opened
	 * 
	 * @return the vault names, or null if no vault is open
	 */
	public static String[] getVaultNameArray(){
		
		String [] vaultNames = null;
		
		synchronized(al_vaults){
			if(al_vaults.size() > 0){
				
				vaultNames = new String[al_vaults.size()];
				
				
				for(int i= 0; i<al_vaults.size(); i++){
				
					if(al_vaults.get(i).getMyVaultName() != null)
						vaultNames[i] = al_vaults.get(i).getMyVaultName();
				}
				
			}
		}
		
		return vaultNames;
	}
	
	
	/**
	 * Opens the vault and adds it to the in memory list
	 */
	public static SecureVault openVault(final String _vaultName, final String _PIN, final String _sUUID) throws SecureVaultException{
		
		
		//first close the vault if already opened
		closeVault(_vaultName);
		
		SecureVault vault = new SecureVault(_vaultName, _PIN, _sUUID);
		
		
		if(vault != null){
						
			synchronized(al_vaults){
				al_vaults.add(vault);
			}
			
		}
		
		return vault;
	}
	
	
	/**
	 * Finds an opened vault by name, or null if it is not in the list
	 */
	public static SecureVault getVaultFromList(final String _vaultName){
		
		synchronized(al_vaults){
			for(int i= 0; i<al_vaults.size(); i++){
				
				final SecureVault vault = al_vaults.get(i);
					
				if(vault != null && vault.getMyVaultName().equals(_vaultName)){
					return vault;
				}	
				
			}
		}
		
		return null;
		
	}
	
	
	
	/**
	 * Returns the attributes of an opened vault by name, or null if it is not in the list
	 */
	public static SecureVaultAttr getVaultAttrFromList(final String _vaultName){
		
		synchronized(al_vaults){
			for(int i= 0; i<al_vaults.size(); i++){
				
				final SecureVault vault = al_vaults.get(i);
					
				if(vault != null && vault.getMyVaultName().equals(_vaultName)){
					return vault.getMyVaultAttr();
				}	
				
			}
		}
		
		return null;
		
	}
	
	
	
	
	/**
	 * closes the vault and removes it from the in memory list
	 */
	public static boolean closeVault(final String _vaultName){
		
		if(_vaultName != null){
			
			synchronized(al_vaults){
				for(int i= 0; i<al_vaults.size(); i++){
				
					final SecureVault vault = al_vaults.get(i);
						
					if(vault != null && vault.getMyVaultName().equals(_vaultName)){
						
						vault.closeVault();
						al_vaults.remove(i);
						return true;

					}	
					
				}
			}
			
		}
		
		return false;
	}
	
	
	
	
	
	/**
	 * removes all vaults from the in memory list
	 * 
	 */
	public static void closeAllVaults(){
			
			
			synchronized(al_vaults){
				for(int i= 0; i<al_vaults.size(); i++){
				
					final SecureVault vault = al_vaults.get(i);
						
					if(vault != null){
						
						vault.closeVault();
						al_vaults.remove(i);
						i--;

					}	
					
				}
			}

	}
	
	
	
	
	
	/** 
	 * deletes the vault record from the db and removes the vault from the in memory list
	 * vault must be opened prior to deletion
	 */
	public static boolean deleteVault(final String _vaultName){
		
		if(_vaultName != null){
			
			if(SecureVaultDB.deleteVault(_vaultName)){
				
				return closeVault(_vaultName);

			}	

			
		}
		
		return false;
	}
	

}
