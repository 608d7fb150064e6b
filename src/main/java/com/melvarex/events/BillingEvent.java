package com.melvarex.events;

/**
 * Évènement envoyé par la facturation : échec d'achat, début de vérification, résultat d'une
 * restauration.
 */
public class BillingEvent
{
	private final Type eventType;
	/**
	 * Each of these fields stays 0 unless its own constructor sets it: errorCode only with the
	 * two-argument form, the counts only with the three-argument form.
	 */
	private int errorCode;
	private int restoredInAppCount;
	private int restoredSubsCount;

	public BillingEvent(Type eventType)
	{
		this.eventType = eventType;
	}

	/**
	 * @param errorCode 1 : erreur du service, 7 : article déjà possédé, 11 : pas de réseau
	 */
	public BillingEvent(Type eventType, int errorCode)
	{
		this.eventType = eventType;
		this.errorCode = errorCode;
	}

	public BillingEvent(Type eventType, int restoredInAppCount, int restoredSubsCount)
	{
		this.eventType = eventType;
		this.restoredInAppCount = restoredInAppCount;
		this.restoredSubsCount = restoredSubsCount;
	}

	public Type getEventType()
	{
		return eventType;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public int getRestoredInAppCount()
	{
		return restoredInAppCount;
	}

	public int getRestoredSubsCount()
	{
		return restoredSubsCount;
	}

	public enum Type
	{
		PURCHASE_FAILED,
		VERIFICATION_STARTED,
		RESTORE_SUCCESS,
		RESTORE_FAILED
	}
}
