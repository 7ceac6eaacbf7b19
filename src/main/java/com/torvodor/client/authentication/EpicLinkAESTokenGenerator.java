/*
 * Inherits EpicAESLinkTokenGenerator's AES handling unchanged under a second class name.
 */
package com.torvodor.client.authentication;

public class EpicLinkAESTokenGenerator extends EpicAESLinkTokenGenerator
{
}
