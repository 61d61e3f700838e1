<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="hippo" uri="http://sydedex.nl/jsp/hippo" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
  <title><hippo:content partName="title"/></title>
  <link rel="stylesheet" href="<c:url value="/site.css"/>">
</head>
<body>
  <h1><hippo:content partName="title"/></h1>
  <p class="meta">${repository.requestDocument.path.relativePath}, ${repository.requestMetadata.contentType}</p>
  <hippo:content partName="body"/>
  <p><a href="<c:url value="/content.jsp"/>">Link to this page</a></p>
</body>
</html>
