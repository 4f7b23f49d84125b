<?xml version="1.0" encoding="UTF-8"?>
<!-- The shortcut gadget's configuration: the list of links (CONFIGURE), adding a web link (ADDREF, RECORDREF),
     a gadget link (GADGETREF, then the gadget's own settings form CONFIGURATION, inside ShowUserConfig),
     editing a link (EDITLINK) and the error of a gadget that cannot be made (SHORTCUT_ERROR).
     Every form posts GI_ID and NPAction=ShowUserConfig, so the gadget's wizard takes the request. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:import href="main.xsl"/>
<xsl:include href="wizard_lang.xsl"/>
<xsl:output method="html" encoding="UTF-8"/>

<xsl:template name="wizardFields">
	<input type="hidden" name="GI_ID" value="{$gid}"/>
	<input type="hidden" name="NPAction" value="ShowUserConfig"/>
</xsl:template>

<xsl:template name="backForm">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="submit" name="BACK" value="{$txtBack}"/>
	</form>
</xsl:template>

<xsl:template name="checkbox">
	<xsl:param name="name"/>
	<xsl:param name="checked"/>
	<xsl:param name="value">1</xsl:param>
	<xsl:param name="label"/>
	<label><input type="checkbox" name="{$name}" value="{$value}">
		<xsl:if test="$checked"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
	</input><xsl:value-of select="$label"/></label>
</xsl:template>

<xsl:template name="text">
	<xsl:param name="name"/>
	<xsl:param name="value"/>
	<xsl:param name="label"/>
	<xsl:param name="size">40</xsl:param>
	<p><label><xsl:value-of select="$label"/><input type="text" name="{$name}" value="{$value}" size="{$size}"/></label></p>
</xsl:template>

<!-- the list: SHOWn (ticked: shown), editN, dupN, removeN, moveupN, movedownN, secretN with doAction;
     WEBLINK, GADGETLINK, APPLINK, SHORTCUTFINISH; Cancel asks the portal to drop the changes -->
<xsl:template match="CONFIGURE">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="hidden" name="doAction" value="1"/>
		<p><xsl:value-of select="$txtConfigIntro"/>
			<xsl:if test="ADMINMODE = 'true'"><xsl:text> </xsl:text><xsl:value-of select="$txtAdminMode"/></xsl:if></p>
		<xsl:choose>
			<xsl:when test="not(LINK)"><p><xsl:value-of select="$txtNoLinks"/></p></xsl:when>
			<xsl:otherwise>
				<table>
					<tr><th><xsl:value-of select="$txtShow"/></th><th><xsl:value-of select="$txtLink"/></th>
						<th><xsl:value-of select="$txtAddress"/></th><th></th></tr>
					<xsl:for-each select="LINK">
						<xsl:variable name="n" select="LINKNUMBER"/>
						<tr id="{COUNT}">
							<td><xsl:call-template name="checkbox">
								<xsl:with-param name="name" select="concat('SHOW', $n)"/>
								<xsl:with-param name="checked" select="SHOW"/>
							</xsl:call-template></td>
							<td><xsl:apply-templates select="." mode="link"/></td>
							<td><small><xsl:choose>
								<xsl:when test="APP-PATH != 'null'"><xsl:value-of select="$txtApplication"/><xsl:call-template name="undouble">
									<xsl:with-param name="s" select="APP-PATH"/></xsl:call-template></xsl:when>
								<xsl:otherwise><xsl:value-of select="URL"/></xsl:otherwise>
							</xsl:choose></small></td>
							<td>
								<xsl:if test="AllowEdit = 'true'"><input type="submit" name="edit{$n}" value="{$txtEdit}"/></xsl:if>
								<input type="submit" name="dup{$n}" value="{$txtDuplicate}"/>
								<input type="submit" name="remove{$n}" value="{$txtRemove}"/>
								<xsl:if test="position() &gt; 1"><input type="submit" name="moveup{$n}" value="{$txtUp}"/></xsl:if>
								<xsl:if test="position() &lt; last()"><input type="submit" name="movedown{$n}" value="{$txtDown}"/></xsl:if>
								<xsl:if test="SECRETS = 'true'"><input type="submit" name="secret{$n}" value="{$txtResetPassword}"/></xsl:if>
							</td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:otherwise>
		</xsl:choose>
		<p>
			<input type="submit" name="WEBLINK" value="{$txtAddWeb}"/>
			<xsl:if test="DOESGADGETS = 'true'"><xsl:text> </xsl:text><input type="submit" name="GADGETLINK" value="{$txtAddGadget}"/></xsl:if>
			<xsl:if test="DOESAPPS = 'true'"><xsl:text> </xsl:text><input type="submit" name="APPLINK" value="{$txtAddApp}"/></xsl:if>
		</p>
		<p><input type="submit" name="SHORTCUTFINISH" value="{$txtFinish}"/>
			<xsl:text> </xsl:text><a href="{$servlet}?{GADGET_ID}&amp;NPAction=ConfigurableCancel"><xsl:value-of select="$txtCancel"/></a></p>
	</form>
</xsl:template>

<!-- a new web link: URL recorded (WIZARD_STATE=STARTRECORD, START) or taken as it is (WIZARD_STATE=RECORD, SKIPWIZARD) -->
<xsl:template match="ADDREF">
	<p><xsl:value-of select="$txtAddWebIntro"/></p>
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="hidden" name="WIZARD_STATE" value="STARTRECORD"/>
		<p><xsl:value-of select="$txtPageAddress"/><input type="text" name="URL" size="60" value="http://"/>
			<xsl:text> </xsl:text><input type="submit" name="START" value="{$txtRecord}"/></p>
	</form>
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="hidden" name="WIZARD_STATE" value="RECORD"/>
		<p><xsl:value-of select="$txtPageAddress"/><input type="text" name="URL" size="60" value="http://"/>
			<xsl:text> </xsl:text><input type="submit" name="SKIPWIZARD" value="{$txtAddDirectly}"/></p>
	</form>
	<xsl:call-template name="backForm"/>
</xsl:template>

<!-- the page being recorded (its links and forms come back here) and FINISHRECORD -->
<xsl:template match="RECORDREF">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="hidden" name="WIZARD_STATE" value="RECORD"/>
		<p><xsl:value-of select="$txtRecordIntro"/>
			<xsl:text> </xsl:text><input type="submit" name="FINISHRECORD" value="{$txtTakePage}"/></p>
	</form>
	<xsl:call-template name="backForm"/>
	<div class="recorded"><xsl:value-of select="THEDATA" disable-output-escaping="yes"/></div>
</xsl:template>

<!-- a new gadget link: GADGET chosen, WIZARD_STATE=STARTNEWGADGET -->
<xsl:template match="GADGETREF">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="hidden" name="WIZARD_STATE" value="STARTNEWGADGET"/>
		<p><xsl:value-of select="$txtGadgetIntro"/></p>
		<p><select name="GADGET">
			<xsl:for-each select="ENTRY"><option value="{NAME}"><xsl:value-of select="NAME"/></option></xsl:for-each>
		</select>
		<xsl:text> </xsl:text><input type="submit" name="NEXT" value="{$txtNext}"/></p>
	</form>
	<xsl:call-template name="backForm"/>
</xsl:template>

<xsl:template match="SHORTCUT_ERROR">
	<p class="error"><xsl:value-of select="ERROR"/></p>
	<xsl:call-template name="backForm"/>
</xsl:template>

<!-- one link's properties, posted with WIZARD_STATE=EDIT and LINKNUMBER (GADGETCONFIG: the gadget's settings) -->
<xsl:template match="EDITLINK">
	<xsl:apply-templates select="LINK" mode="edit"/>
</xsl:template>

<xsl:template match="LINK" mode="edit">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<input type="hidden" name="WIZARD_STATE" value="EDIT"/>
		<input type="hidden" name="LINKNUMBER" value="{LINKNUMBER}"/>
		<xsl:if test="not(SHOW)"><input type="hidden" name="HIDE" value="1"/></xsl:if>
		<xsl:if test="userCreated or ../ADMINMODE = 'false'"><input type="hidden" name="userCreated" value="1"/></xsl:if>
		<p id="{COUNT}"><xsl:value-of select="$txtEditIntro"/>
			<xsl:if test="../ADMINMODE = 'true'"><xsl:text> </xsl:text><xsl:value-of select="$txtAdminMode"/></xsl:if></p>
		<xsl:call-template name="text"><xsl:with-param name="name">DESC</xsl:with-param>
			<xsl:with-param name="value" select="DESC"/><xsl:with-param name="label" select="$txtDesc"/></xsl:call-template>
		<xsl:call-template name="text"><xsl:with-param name="name">BIGDESC</xsl:with-param><xsl:with-param name="size">60</xsl:with-param>
			<xsl:with-param name="value" select="BIGDESC"/><xsl:with-param name="label" select="$txtBigDesc"/></xsl:call-template>
		<xsl:choose>
			<xsl:when test="GADGET != 'null'">
				<input type="hidden" name="GADGET" value="{GADGET}"/>
				<p><xsl:value-of select="$txtGadget"/><xsl:value-of select="GADGET"/>
					<xsl:text> </xsl:text><input type="submit" name="GADGETCONFIG" value="{$txtGadgetSettings}"/></p>
			</xsl:when>
			<xsl:when test="APP-PATH != 'null'">
				<xsl:call-template name="text"><xsl:with-param name="name">APP-PATH</xsl:with-param><xsl:with-param name="size">60</xsl:with-param>
					<xsl:with-param name="label" select="$txtAppPath"/>
					<xsl:with-param name="value"><xsl:call-template name="undouble"><xsl:with-param name="s" select="APP-PATH"/></xsl:call-template></xsl:with-param></xsl:call-template>
				<xsl:call-template name="text"><xsl:with-param name="name">APP-PARAMS</xsl:with-param><xsl:with-param name="size">60</xsl:with-param>
					<xsl:with-param name="value" select="APP-PARAMS"/><xsl:with-param name="label" select="$txtAppParams"/></xsl:call-template>
			</xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="text"><xsl:with-param name="name">HREF</xsl:with-param><xsl:with-param name="size">60</xsl:with-param>
					<xsl:with-param name="value" select="HREF"/><xsl:with-param name="label" select="$txtHref"/></xsl:call-template>
				<xsl:call-template name="text"><xsl:with-param name="name">LINKPARAM</xsl:with-param><xsl:with-param name="size">60</xsl:with-param>
					<xsl:with-param name="value" select="ORIGPARAM"/><xsl:with-param name="label" select="$txtParams"/></xsl:call-template>
				<p><xsl:call-template name="checkbox"><xsl:with-param name="name">DOPOST</xsl:with-param>
					<xsl:with-param name="checked" select="DOPOST = 'true'"/><xsl:with-param name="label" select="$txtDoPost"/></xsl:call-template></p>
				<p><xsl:call-template name="checkbox"><xsl:with-param name="name">USESBASIC</xsl:with-param>
					<xsl:with-param name="checked" select="USESBASIC = 'true'"/><xsl:with-param name="label" select="$txtUsesBasic"/></xsl:call-template></p>
				<p><xsl:call-template name="checkbox"><xsl:with-param name="name">HIDELINK</xsl:with-param>
					<xsl:with-param name="checked" select="HIDELINK = 'true'"/><xsl:with-param name="label" select="$txtHideLink"/></xsl:call-template></p>
				<xsl:call-template name="text"><xsl:with-param name="name">SHAREDSECRETNAME</xsl:with-param>
					<xsl:with-param name="value" select="sharedSecretName"/><xsl:with-param name="label" select="$txtSharedSecret"/></xsl:call-template>
				<p><small><xsl:value-of select="$txtAddress"/>: <xsl:value-of select="URL"/></small></p>
			</xsl:otherwise>
		</xsl:choose>
		<xsl:if test="SECRETS = 'true'"><p><small><xsl:value-of select="$txtSecrets"/></small></p></xsl:if>
		<xsl:call-template name="text"><xsl:with-param name="name">IMAGE</xsl:with-param><xsl:with-param name="size">60</xsl:with-param>
			<xsl:with-param name="value" select="IMAGE"/><xsl:with-param name="label" select="$txtImage"/></xsl:call-template>
		<xsl:call-template name="text"><xsl:with-param name="name">ALTTEXT</xsl:with-param>
			<xsl:with-param name="value" select="ALTTEXT"/><xsl:with-param name="label" select="$txtAltText"/></xsl:call-template>
		<xsl:call-template name="text"><xsl:with-param name="name">LINKRESID</xsl:with-param>
			<xsl:with-param name="value" select="LINKRESID"/><xsl:with-param name="label" select="$txtResID"/></xsl:call-template>
		<xsl:call-template name="text"><xsl:with-param name="name">WINDOWNAME</xsl:with-param>
			<xsl:with-param name="value" select="WINDOWNAME"/><xsl:with-param name="label" select="$txtWindow"/></xsl:call-template>
		<xsl:call-template name="text"><xsl:with-param name="name">WIDTH</xsl:with-param><xsl:with-param name="size">6</xsl:with-param>
			<xsl:with-param name="value" select="WIDTH"/><xsl:with-param name="label" select="$txtWidth"/></xsl:call-template>
		<xsl:call-template name="text"><xsl:with-param name="name">HEIGHT</xsl:with-param><xsl:with-param name="size">6</xsl:with-param>
			<xsl:with-param name="value" select="HEIGHT"/><xsl:with-param name="label" select="$txtHeight"/></xsl:call-template>
		<p><xsl:value-of select="$txtFeatures"/>
			<xsl:call-template name="feature"><xsl:with-param name="name">location</xsl:with-param></xsl:call-template>
			<xsl:call-template name="feature"><xsl:with-param name="name">menubar</xsl:with-param></xsl:call-template>
			<xsl:call-template name="feature"><xsl:with-param name="name">resizable</xsl:with-param></xsl:call-template>
			<xsl:call-template name="feature"><xsl:with-param name="name">scrollbars</xsl:with-param></xsl:call-template>
			<xsl:call-template name="feature"><xsl:with-param name="name">status</xsl:with-param></xsl:call-template>
			<xsl:call-template name="feature"><xsl:with-param name="name">titlebar</xsl:with-param></xsl:call-template>
			<xsl:call-template name="feature"><xsl:with-param name="name">toolbar</xsl:with-param></xsl:call-template>
		</p>
		<p><xsl:call-template name="checkbox"><xsl:with-param name="name">autoLaunch</xsl:with-param>
			<xsl:with-param name="checked" select="autoLaunch"/><xsl:with-param name="label" select="$txtAutoLaunch"/></xsl:call-template></p>
		<p><input type="submit" name="SAVE" value="{$txtSaveLink}"/></p>
	</form>
</xsl:template>

<xsl:template name="feature">
	<xsl:param name="name"/>
	<xsl:text> </xsl:text>
	<xsl:call-template name="checkbox"><xsl:with-param name="name" select="$name"/>
		<xsl:with-param name="checked" select="*[name() = $name]"/><xsl:with-param name="label" select="$name"/></xsl:call-template>
</xsl:template>

<!-- the settings form of the linked gadget (ShowUserConfig wraps it): one field per setting named as the setting,
     ConfigFinish or ConfigCancel, ConfigEdit_name for a setting the gadget edits itself -->
<xsl:template match="ShowUserConfig">
	<xsl:apply-templates select="*"/>
</xsl:template>

<xsl:template match="CONFIGURATION">
	<form method="post" action="{$servlet}">
		<xsl:call-template name="wizardFields"/>
		<p><xsl:value-of select="$txtSettingsIntro"/>
			<xsl:if test="ADMIN = 'true'"><xsl:text> </xsl:text><xsl:value-of select="$txtSettingsAdmin"/></xsl:if></p>
		<table>
			<xsl:for-each select="SETTING">
				<tr>
					<td><xsl:choose>
						<xsl:when test="string(DESCRIPTION)"><xsl:value-of select="DESCRIPTION"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="NAME"/></xsl:otherwise>
					</xsl:choose>
					<xsl:if test="REQUIRED = 'true'"><xsl:value-of select="$txtRequired"/></xsl:if>
					<xsl:if test="string(RANGEDESCRIPTION)"><br/><small><xsl:value-of select="RANGEDESCRIPTION"/></small></xsl:if></td>
					<td><xsl:apply-templates select="." mode="field"/></td>
				</tr>
			</xsl:for-each>
		</table>
		<p><input type="submit" name="ConfigFinish" value="{$txtOK}"/>
			<xsl:text> </xsl:text><input type="submit" name="ConfigCancel" value="{$txtCancel}"/></p>
	</form>
</xsl:template>

<xsl:template match="SETTING" mode="field">
	<xsl:variable name="setting" select="."/>
	<xsl:choose>
		<xsl:when test="READONLY = 'true'">
			<xsl:for-each select="VALUE"><xsl:value-of select="."/><br/></xsl:for-each>
		</xsl:when>
		<!-- a setting the linked gadget edits with its own wizard (EDIT, ConfigEdit_name): only its text is shown, as
		     that wizard's forms and recorded pages do not post NPAction=ShowUserConfig, which the shortcut gadget needs
		     to hand them on -->
		<xsl:when test="TYPE = '6'">
			<xsl:value-of select="TEXT" disable-output-escaping="yes"/>
		</xsl:when>
		<xsl:when test="TYPE = '7'"><small><xsl:value-of select="$txtObjectSetting"/></small></xsl:when>
		<xsl:when test="AVAILABLEVALUE">
			<select name="{NAME}">
				<xsl:if test="MULTIPLE = 'true'"><xsl:attribute name="multiple">multiple</xsl:attribute></xsl:if>
				<xsl:for-each select="AVAILABLEVALUE">
					<option value="{VALUE}">
						<xsl:if test="$setting/VALUE = current()/VALUE"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
						<xsl:value-of select="DISPLAY"/>
					</option>
				</xsl:for-each>
			</select>
		</xsl:when>
		<xsl:when test="VALUE">
			<xsl:for-each select="VALUE"><input type="text" name="{../NAME}" value="{.}" size="50"/><br/></xsl:for-each>
		</xsl:when>
		<xsl:otherwise>
			<input type="text" name="{NAME}" value="" size="50"/>
		</xsl:otherwise>
	</xsl:choose>
</xsl:template>

</xsl:stylesheet>
