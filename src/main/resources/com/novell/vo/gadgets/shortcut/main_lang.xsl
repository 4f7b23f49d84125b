<?xml version="1.0" encoding="UTF-8"?>
<!-- The texts of the shortcut gadget's view (main.xsl), in English. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:variable name="txtConfigure">Change the links</xsl:variable>
<xsl:variable name="txtResetSecrets">Reset stored passwords</xsl:variable>
<xsl:variable name="txtNoLinks">There are no links.</xsl:variable>
<xsl:variable name="txtPasswordStored">(password stored)</xsl:variable>
<xsl:variable name="txtApplication">Local application: </xsl:variable>
<xsl:variable name="txtLocalApps">Local applications are started from this computer.</xsl:variable>
<xsl:variable name="txtOpening">Opening </xsl:variable>
<xsl:variable name="txtContinue">Continue</xsl:variable>
<xsl:variable name="txtUserName">User name: </xsl:variable>
<xsl:variable name="txtPassword">Password: </xsl:variable>
<xsl:variable name="txtLogin">Log in</xsl:variable>
<xsl:variable name="txtResetIntro">These links keep a user name and password. Reset one to be asked for it again.</xsl:variable>
<xsl:variable name="txtReset">Reset</xsl:variable>
<xsl:variable name="txtNothingStored">No link keeps a user name and password.</xsl:variable>
<xsl:variable name="txtDone">Done</xsl:variable>

</xsl:stylesheet>
