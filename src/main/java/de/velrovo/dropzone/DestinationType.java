/*
 * Lists three destination kinds; their order sets each constant's ordinal.
 */
package de.velrovo.dropzone;

public enum DestinationType {
  ARCHIVE, 
  MAIL, 
  MAIL_WITH_ATTACHMENT, 
  ;
}
