<?xml version="1.0" encoding="UTF-8"?>
<!-- The texts of the shortcut gadget's configuration (wizard.xsl), in English. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:variable name="txtConfigIntro">Tick the links to show, change them, then save.</xsl:variable>
<xsl:variable name="txtAdminMode">(configuring as administrator)</xsl:variable>
<xsl:variable name="txtShow">Show</xsl:variable>
<xsl:variable name="txtLink">Link</xsl:variable>
<xsl:variable name="txtAddress">Address</xsl:variable>
<xsl:variable name="txtEdit">Edit</xsl:variable>
<xsl:variable name="txtDuplicate">Duplicate</xsl:variable>
<xsl:variable name="txtRemove">Remove</xsl:variable>
<xsl:variable name="txtUp">Up</xsl:variable>
<xsl:variable name="txtDown">Down</xsl:variable>
<xsl:variable name="txtResetPassword">Reset password</xsl:variable>
<xsl:variable name="txtAddWeb">Add a web link</xsl:variable>
<xsl:variable name="txtAddGadget">Add a gadget link</xsl:variable>
<xsl:variable name="txtAddApp">Add a local application</xsl:variable>
<xsl:variable name="txtFinish">Save</xsl:variable>
<xsl:variable name="txtCancel">Cancel</xsl:variable>
<xsl:variable name="txtBack">Back to the list</xsl:variable>
<xsl:variable name="txtNoLinks">There are no links yet.</xsl:variable>
<xsl:variable name="txtGadget">Gadget: </xsl:variable>
<xsl:variable name="txtApplication">Application: </xsl:variable>

<xsl:variable name="txtAddWebIntro">Enter the address of the page. Record it to open it here and follow its links or send its form to the page the link should open; or add the address as it is.</xsl:variable>
<xsl:variable name="txtPageAddress">Address: </xsl:variable>
<xsl:variable name="txtRecord">Open and record</xsl:variable>
<xsl:variable name="txtAddDirectly">Add this address</xsl:variable>
<xsl:variable name="txtRecordIntro">Follow the links of the page to the one the link should open, or send its form; then take the page shown.</xsl:variable>
<xsl:variable name="txtTakePage">Take this page</xsl:variable>
<xsl:variable name="txtGadgetIntro">Choose the gadget the link opens; you will then set its settings.</xsl:variable>
<xsl:variable name="txtNext">Next</xsl:variable>

<xsl:variable name="txtEditIntro">The link's properties</xsl:variable>
<xsl:variable name="txtDesc">Name: </xsl:variable>
<xsl:variable name="txtBigDesc">Description: </xsl:variable>
<xsl:variable name="txtImage">Image address: </xsl:variable>
<xsl:variable name="txtAltText">Image text: </xsl:variable>
<xsl:variable name="txtResID">Text key (resource): </xsl:variable>
<xsl:variable name="txtHref">Address: </xsl:variable>
<xsl:variable name="txtParams">Parameters (name=value&amp;...; %portaluser%, %portalpass%, %username%, %password% are filled in): </xsl:variable>
<xsl:variable name="txtDoPost">Send the parameters with POST</xsl:variable>
<xsl:variable name="txtUsesBasic">The site asks for a user name and password (Basic)</xsl:variable>
<xsl:variable name="txtHideLink">Hide the address (open it through the portal)</xsl:variable>
<xsl:variable name="txtSharedSecret">Shared secret name: </xsl:variable>
<xsl:variable name="txtSecrets">A user name and password is stored for this link.</xsl:variable>
<xsl:variable name="txtAppPath">Program path: </xsl:variable>
<xsl:variable name="txtAppParams">Program arguments: </xsl:variable>
<xsl:variable name="txtGadgetSettings">Change the gadget's settings</xsl:variable>
<xsl:variable name="txtWindow">Window name: </xsl:variable>
<xsl:variable name="txtWidth">Window width: </xsl:variable>
<xsl:variable name="txtHeight">Window height: </xsl:variable>
<xsl:variable name="txtFeatures">Window features: </xsl:variable>
<xsl:variable name="txtAutoLaunch">Open when the page is shown</xsl:variable>
<xsl:variable name="txtSaveLink">Save the link</xsl:variable>

<xsl:variable name="txtSettingsIntro">Settings of the gadget</xsl:variable>
<xsl:variable name="txtSettingsAdmin">(as administrator)</xsl:variable>
<xsl:variable name="txtRequired"> (required)</xsl:variable>
<xsl:variable name="txtObjectSetting">(set by the gadget)</xsl:variable>
<xsl:variable name="txtOK">OK</xsl:variable>

</xsl:stylesheet>
