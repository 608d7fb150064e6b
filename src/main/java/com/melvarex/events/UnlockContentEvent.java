package com.melvarex.events;

/**
 * Évènement envoyé lorsque du contenu est déverrouillé.
 * Un objet de cette classe renseigne notamment si le déverrouillage fait suite
 * à une restauration.
 */
public class UnlockContentEvent
{
	private boolean isRestored;

	/**
	 * Without an argument the event reports an ordinary unlock, since isRestored stays false.
	 */
	public UnlockContentEvent(){}

	public UnlockContentEvent(boolean restored)
	{
		this.isRestored = restored;
	}

	/**
	 * Indique si ce déverrouillage fait suite à une restauration d'abonnement(s)
	 * @return true si c'est le cas.
	 */
	public boolean isUnlockedFromRestoration()
	{
		return isRestored;
	}
}
