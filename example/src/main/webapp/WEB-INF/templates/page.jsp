<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="hippo" uri="http://sydedex.nl/jsp/hippo" %>
<!DOCTYPE html>
<html>
<head>
  <title><hippo:content partName="title"/></title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/preview/site.css">
</head>
<body>
  <h1><hippo:content partName="title"/></h1>
  <p class="meta">Page ${repository.requestDocumentPath.relativePath}</p>
  <hippo:content partName="body"/>
</body>
</html>
