package com.melvarex.events;

/**
 * Évènement envoyé lorsque l'état de connexion au compte entreprise change.
 */
public class CorporateLoginEvent
{
}
