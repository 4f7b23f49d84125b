<?xml version="1.0" encoding="UTF-8"?>
<!-- The shortcut gadget's view: its links (SHORTCUT), the list of links whose passwords can be reset
     (RESETSECRETS), and what opening a link gives: the form that goes there (SHORTCUTLINK), the page that
     goes there with Basic credentials (BASICTAG) or the login form (GETCREDENTIALS). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:include href="main_lang.xsl"/>
<xsl:output method="html" encoding="UTF-8"/>

<xsl:variable name="servlet" select="/GADGET/SERVLET"/>
<xsl:variable name="gid" select="/GADGET/GI_ID"/>

<xsl:template match="/GADGET">
	<xsl:apply-templates select="*[not(self::GI_ID or self::SERVLET or self::RESOURCES)]"/>
</xsl:template>

<!-- the links; LAYOUT vertical: one under the other, horizontal: side by side -->
<xsl:template match="SHORTCUT">
	<div id="shortcut{APPID}">
		<xsl:choose>
			<xsl:when test="not(LINK)"><p><xsl:value-of select="$txtNoLinks"/></p></xsl:when>
			<xsl:when test="LAYOUT = 'horizontal'">
				<p><xsl:for-each select="LINK">
					<xsl:if test="position() &gt; 1"> | </xsl:if>
					<span id="{COUNT}"><xsl:apply-templates select="." mode="link"/></span>
				</xsl:for-each></p>
			</xsl:when>
			<xsl:otherwise>
				<ul><xsl:for-each select="LINK">
					<li id="{COUNT}"><xsl:apply-templates select="." mode="link"/>
						<xsl:if test="string(BIGDESC)"><br/><small><xsl:value-of select="BIGDESC"/></small></xsl:if>
					</li>
				</xsl:for-each></ul>
			</xsl:otherwise>
		</xsl:choose>
		<xsl:if test="DOESAPPS = 'true' and LINK[APP-PATH != 'null']"><p><small><xsl:value-of select="$txtLocalApps"/></small></p></xsl:if>
		<p><small>
			<a href="{$servlet}?{GADGET_ID}&amp;NPAction=Configurable"><xsl:value-of select="$txtConfigure"/></a> |
			<a href="{$servlet}?{GADGET_ID}&amp;NPAction=ResetGadgetSS"><xsl:value-of select="$txtResetSecrets"/></a>
		</small></p>
	</div>
</xsl:template>

<!-- the window features of a link: its features, width and height -->
<xsl:template name="features">
	<xsl:if test="string(features)"><xsl:value-of select="features"/>,</xsl:if>width=<xsl:value-of select="WIDTH"/>,height=<xsl:value-of select="HEIGHT"/>
</xsl:template>

<xsl:template name="window">
	<xsl:choose>
		<xsl:when test="string(WINDOWNAME)"><xsl:value-of select="WINDOWNAME"/></xsl:when>
		<xsl:otherwise>_blank</xsl:otherwise>
	</xsl:choose>
</xsl:template>

<!-- one link: image and description; a link with window features opens its own window with them. An address
     that still holds %portaluser% or %portalpass% is opened through the portal (LINKNUMBER), which fills them in. -->
<xsl:template match="LINK" mode="link">
	<xsl:variable name="href">
		<xsl:choose>
			<xsl:when test="contains(URL, '%portaluser%') or contains(URL, '%portalpass%')"><xsl:value-of
				select="concat($servlet, '?GI_ID=', $gid, '&amp;FULLPAGE=branding&amp;CUSTOM_CONTENT_TYPE=yes&amp;LINKNUMBER=', LINKNUMBER)"/></xsl:when>
			<xsl:otherwise><xsl:value-of select="URL"/></xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="label">
		<xsl:if test="string(IMAGE)">
			<img src="{IMAGE}" alt="{ALTTEXT}{DESC[not(string(../ALTTEXT))]}" style="vertical-align: middle"/><xsl:text> </xsl:text>
		</xsl:if>
		<xsl:value-of select="DESC"/>
	</xsl:variable>
	<xsl:choose>
		<xsl:when test="APP-PATH != 'null'">
			<span title="{BIGDESC}"><xsl:copy-of select="$label"/></span>
			<xsl:text> (</xsl:text><xsl:value-of select="$txtApplication"/>
			<code><xsl:call-template name="undouble"><xsl:with-param name="s" select="APP-PATH"/></xsl:call-template>
				<xsl:if test="string(APP-PARAMS)"><xsl:text> </xsl:text><xsl:value-of select="APP-PARAMS"/></xsl:if></code>)
		</xsl:when>
		<xsl:when test="string(features)">
			<xsl:variable name="window"><xsl:call-template name="window"/></xsl:variable>
			<xsl:variable name="features"><xsl:call-template name="features"/></xsl:variable>
			<a href="{$href}" target="{$window}" title="{BIGDESC}"
				onclick="window.open(this.href, '{$window}', '{$features}'); return false;"><xsl:copy-of select="$label"/></a>
		</xsl:when>
		<xsl:when test="string(WINDOWNAME)">
			<a href="{$href}" target="{WINDOWNAME}" title="{BIGDESC}"><xsl:copy-of select="$label"/></a>
		</xsl:when>
		<xsl:otherwise>
			<a href="{$href}" title="{BIGDESC}"><xsl:copy-of select="$label"/></a>
		</xsl:otherwise>
	</xsl:choose>
	<xsl:if test="SECRETS = 'true'"><xsl:text> </xsl:text><small><xsl:value-of select="$txtPasswordStored"/></small></xsl:if>
	<xsl:if test="autoLaunch and APP-PATH = 'null'">
		<script>window.open('<xsl:value-of select="$href"/>', '<xsl:call-template name="window"/>', '<xsl:call-template name="features"/>');</script>
	</xsl:if>
</xsl:template>

<!-- an application path as stored has its backslashes doubled; shows them single -->
<xsl:template name="undouble">
	<xsl:param name="s"/>
	<xsl:choose>
		<xsl:when test="contains($s, '\\')">
			<xsl:value-of select="substring-before($s, '\\')"/>\<xsl:call-template name="undouble">
				<xsl:with-param name="s" select="substring-after($s, '\\')"/></xsl:call-template>
		</xsl:when>
		<xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
	</xsl:choose>
</xsl:template>

<!-- posts GI_ID, RESETSECRETS, doAction and secretN (the link to reset), or RESETFINISH -->
<xsl:template match="RESETSECRETS">
	<form method="post" action="{$servlet}">
		<input type="hidden" name="GI_ID" value="{$gid}"/>
		<input type="hidden" name="RESETSECRETS" value="1"/>
		<input type="hidden" name="doAction" value="1"/>
		<xsl:choose>
			<xsl:when test="LINK[SECRETS = 'true']">
				<p><xsl:value-of select="$txtResetIntro"/></p>
				<table>
					<xsl:for-each select="LINK[SECRETS = 'true']">
						<tr id="{COUNT}">
							<td><xsl:value-of select="DESC"/></td>
							<td><input type="submit" name="secret{LINKNUMBER}" value="{$txtReset}"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</xsl:when>
			<xsl:otherwise><p><xsl:value-of select="$txtNothingStored"/></p></xsl:otherwise>
		</xsl:choose>
		<p><input type="submit" name="RESETFINISH" value="{$txtDone}"/></p>
	</form>
</xsl:template>

<!-- goes to the link's address with its parameters: posted when POST is TRUE, else sent in the query -->
<xsl:template match="SHORTCUTLINK">
	<form id="shortcutlink-{$gid}" action="{URL}">
		<xsl:attribute name="method"><xsl:choose><xsl:when test="POST = 'TRUE'">post</xsl:when><xsl:otherwise>get</xsl:otherwise></xsl:choose></xsl:attribute>
		<xsl:for-each select="PARAM">
			<input type="hidden" name="{NAME}" value="{VALUE}"/>
		</xsl:for-each>
		<p><xsl:value-of select="$txtOpening"/><xsl:value-of select="URL"/>
			<xsl:text> </xsl:text><input type="submit" value="{$txtContinue}"/></p>
	</form>
	<script>document.getElementById('shortcutlink-<xsl:value-of select="$gid"/>').submit();</script>
</xsl:template>

<!-- the page that goes to the address with the Basic credentials in it (a refresh), and a link there -->
<xsl:template match="BASICTAG">
	<xsl:value-of select="THEDATA" disable-output-escaping="yes"/>
	<xsl:variable name="to" select="substring-before(substring-after(THEDATA, 'URL='), '&quot;')"/>
	<p><a href="{$to}"><xsl:value-of select="$txtContinue"/></a></p>
</xsl:template>

<!-- posts GI_ID, ENTRY (the key), the state PARAMs, BASIC and FULLPAGE when true, USERNAME, PASSWORD, SSLogin -->
<xsl:template match="GETCREDENTIALS">
	<form method="post" action="{$servlet}">
		<p><xsl:value-of select="PROMPT"/></p>
		<input type="hidden" name="GI_ID" value="{GI_ID}"/>
		<input type="hidden" name="ENTRY" value="{KEY}"/>
		<xsl:for-each select="PARAM">
			<input type="hidden" name="{@NAME}" value="{.}"/>
		</xsl:for-each>
		<xsl:if test="BASIC = 'true'"><input type="hidden" name="BASIC" value="true"/></xsl:if>
		<xsl:if test="FULLPAGE = 'true'"><input type="hidden" name="FULLPAGE" value="branding"/></xsl:if>
		<p><xsl:value-of select="$txtUserName"/><input type="text" name="USERNAME"/></p>
		<p><xsl:value-of select="$txtPassword"/><input type="password" name="PASSWORD"/></p>
		<p><input type="submit" name="SSLogin" value="{$txtLogin}"/></p>
	</form>
</xsl:template>

</xsl:stylesheet>
